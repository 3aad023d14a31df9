package com.calnera.infra.ws.keymgt.v2.impl;

import com.calnera.infra.ws.keymgt.v2.ClientInfo;
import com.calnera.infra.ws.keymgt.v2.CredentialSet;
import com.calnera.infra.ws.keymgt.v2.ServiceKey;
import com.calnera.infra.ws.keymgt.v2.ServiceKeyBlackBoxFactory;
import com.calnera.infra.ws.keymgt.v2.exceptions.ServiceKeyException;
import com.calnera.infra.ws.keymgt.v2.holders.ServiceKeyHolder;
import com.calnera.infra.ws.keymgt.v2.itf.IClientApplicationChecker;
import com.calnera.infra.ws.keymgt.v2.itf.IServiceKeyBlackBox;
import com.calnera.infra.ws.keymgt.v2.itf.IServiceKeyChecker;
import com.calnera.infra.ws.keymgt.v2.itf.IServiceKeyManagement_;
import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;
import com.calnera.jsystem.util.UUID;
import com.calnera.jsystem.ws.ErrorType;
import com.calnera.jsystem.ws.IXmlFault;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import matrix.db.Context;

/**
 * Key Service used by client applications. The Key Service can be used to <br>
 * - generate and store and delete a service key.<br>
 * 
 */
public class V2KeyService implements IServiceKeyManagement_ {

  private static final String GENERATE_SERVICE_KEY_MET = "generateServiceKey";
  private static final String REMOVE_SERVICE_KEYS_MET = "removeServiceKeys";

  private static final String GMT_0_00 = "GMT+0:00";

  private static final int CLIENT_SIGNATURE_ERROR = 1;

  private static final char _charVersion = '1';

  public static final String TRACE = "V2ServiceKey";
  private static CATIMonitor _monitor = CATMonitorManager.get(TRACE);

  /**
   * Generate a simple service Key. Does nothing.
   * 
   * @param csCtxKey the CSContext Key
   * @param outServiceKey the resulting Service Key
   * @throws ErrorType
   */
  public void generateServiceKeySimple(String csCtxKey, ServiceKeyHolder outServiceKey) throws ErrorType {

  }

  /**
   * Generate a Service Key for a client application, or return the one already stored in the session.
   * 
   * @param credentialSet the credential set of the requesting client application
   * @param outServiceKey the resulting Key to be used for future operation, OK, Cancel, ....
   * @throws ErrorType in case of invalid client identification or invalid credentials.
   */
  public void generateServiceKey(CredentialSet credentialSet, ServiceKeyHolder outServiceKey) throws ErrorType {
    if (_monitor.isTracing(1)) {
      _monitor.traceText("> Entering generateServiceKey web method");
    }

    // Let's check that the requester is from a certified service.
    // Use the client application checker to check that the requester is correctly identified
    ClientInfo clientInformation = credentialSet.getClientInformation();
    if (clientInformation != null) {
      if (_monitor.isTracing(1)) {
        _monitor.traceText("\t>found client Appl. information to check");
      }
      String clientAppliID = clientInformation.getClientApplicationID();
      if (_monitor.isTracing(2)) {
        _monitor.traceText("Client Application ID =\"" + clientAppliID + "\"");
      }
      try {
        // Get checker from registry.
        IClientApplicationChecker checker = IClientIDCheckerFactory.getClientIDChecker(clientAppliID);
        // Perform the check. An exception is raised when a failure occurs
        checker.checkClientIdentity(GENERATE_SERVICE_KEY_MET, credentialSet);
      } catch (Exception e) {
        e.printStackTrace();
        throw new ErrorType(IXmlFault.SoapCode.SERVER, CLIENT_SIGNATURE_ERROR, ServiceKeyErrorConstants.CLIENT_SIGNATURE_ERR,
            e);
      }
    } else {
      if (_monitor.isTracing(1)) {
        _monitor.traceText("\t> No client information available in the credential set: No check done");
      }
    }

    if (_monitor.isTracing(1)) {
      _monitor.traceText("\t>Check Credentials input parameters");
    }
    // check credentials parameters. The resulting context key is not used.
    try {
      String aServiceKey = null;

      String baseCredentialSetID = credentialSet.getID();

      // get the proper ServiceKey Checker based on the credential Set ID
      IServiceKeyChecker checker =
          IServiceKeyCheckerFactory.getServiceKeyChecker(baseCredentialSetID);
      // Get the Context associated to this Credential Set
      checker.getContextFromCredentialSet(credentialSet);

      // if Service Key exists return the stored one, if not create one

      HttpServletRequest servletRequest = (HttpServletRequest) credentialSet.getRequest();
      HttpSession session = null;
      if (servletRequest != null) {
        session = servletRequest.getSession();
      }

      if (session != null) {
        aServiceKey = (String) session.getAttribute("V2ServiceKey");

        if (_monitor.isTracing(3) && aServiceKey != null) {
          _monitor.traceText("ServiceKey is already stored in the current session \""
              + session.getId());
        }
      }
      if (session == null) {
        throw new ServiceKeyException("SK_03_01: INTERNAL REQUEST NOT FOUND.");
      }
      if (aServiceKey == null) {
        aServiceKey = this.generateIDForKey();

        if (_monitor.isTracing(3)) {
          _monitor.traceText("ServiceKey has been generated");
        }

        // Store the service Key in the current session

        session.setAttribute("V2ServiceKey", aServiceKey);

        if (_monitor.isTracing(3)) {
          String currentSessionId = session.getId();
          _monitor.traceText("ServiceKey has been stored into the session \"" + currentSessionId + "\".");
        }

        // store the additional parameters :creds String + time stamp.

        Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone(GMT_0_00));
        long aDate = calendar.getTimeInMillis();

        // store the timestamp associated with this servicekey
        String timeStampes = baseCredentialSetID + "." + Long.toString(aDate);
        session.setAttribute(aServiceKey, timeStampes);

        if (_monitor.isTracing(1)) {
          _monitor.traceText("store in the session : [<ServiceKey> - timestamp=\"" + timeStampes + "\" ].");
        }

        // store the context associated with the service key
        session.setAttribute(aServiceKey + "_creds", credentialSet);
        if (_monitor.isTracing(1)) {
          _monitor.traceText("store in the session : [<ServiceKey>_creds - credentialSet(id=\""
              + credentialSet.getID() + "\" ].");
        }
      }

      if (_monitor.isTracing(1)) {
        _monitor.traceText("Exiting generateServiceKey web method successfully.");
      }
      outServiceKey.setValue(new ServiceKey(aServiceKey));
    } catch (ServiceKeyException e) {
      e.printStackTrace();
      throw new ErrorType(IXmlFault.SoapCode.SERVER, CLIENT_SIGNATURE_ERROR, e.getLocalizedMessage());
    }
  }

  /**
   * Removes the Service Key from the store.<br>
   * *
   * 
   * @param credentialSet credential set from which the check will be done
   * @param serviceKey the serviceKey to be removed
   * @throws ErrorType when the serviceKey is not registered as valid one.
   */
  public void removeServiceKey(CredentialSet credentialSet, ServiceKey serviceKey) throws ErrorType {
    if (_monitor.isTracing(1)) {
      _monitor.traceText(">Enter removeServiceKey (CredentialSet ,  serviceKey=\"" + serviceKey + "\")");
    }
    // Let's check that the requester is from a certified service.

    String credentialSetID = credentialSet.getID();
    if (credentialSetID != null && credentialSetID.length() != 0) {
      ClientInfo clientInformation = credentialSet.getClientInformation();
      if (clientInformation != null) {
        if (_monitor.isTracing(1)) {
          _monitor.traceText("found client Appl. information to check");
        }
        String clientAppliID = clientInformation.getClientApplicationID();
        if (_monitor.isTracing(2)) {
          _monitor.traceText("Client Application ID =\"" + clientAppliID + "\"");
        }

        try {
          // Get checker from registry.
          IClientApplicationChecker checker = IClientIDCheckerFactory.getClientIDChecker(clientAppliID);
          // Perform the check. An exception is raised when a failure occurs
          checker.checkClientIdentity(REMOVE_SERVICE_KEYS_MET, credentialSet);
        } catch (Exception e) {
          if (_monitor.isTracing(1)) {
            _monitor.traceText("Error when checking client Information");
            e.printStackTrace();
          }
          throw new ErrorType(IXmlFault.SoapCode.SERVER, ServiceKeyErrorConstants.CLIENT_SIGNATURE_ERRCODE,
              ServiceKeyErrorConstants.CLIENT_SIGNATURE_ERR, e);
        }
      }
    } else {
      if (_monitor.isTracing(1)) {
        _monitor.traceText("CredentialSet ID not set: no check is done");
      }
    }

    // Check that a context is associated with the service key
    IServiceKeyBlackBox serviceBB = ServiceKeyBlackBoxFactory.getBBInstance();
    try {
      Context referentialContext = (Context) serviceBB.getContextFromKey(serviceKey);
      if (referentialContext == null) {
        throw new ErrorType(IXmlFault.SoapCode.SERVER, ServiceKeyErrorConstants.NULL_CONTEXT_ERRCODE,
            ServiceKeyErrorConstants.NULL_CONTEXT_ERROR);
      }

      HttpServletRequest servletRequest = (HttpServletRequest) credentialSet.getRequest();
      HttpSession session = null;

      if (servletRequest != null) {
        session = servletRequest.getSession();
      }

      if (session != null) {
        // Lets that the storedKey exists and or it has the same value as the input serviceKey;
        String storedKey = (String) session.getAttribute("V2ServiceKey");

        if (storedKey == null) {
          throw new ErrorType(IXmlFault.SoapCode.SERVER, 3,
              "ERROR : no key stored in current context");
        }

        if (_monitor.isTracing(2)) {
          _monitor.traceText("storedKey exists in current session");
        }

        if (!storedKey.equals(serviceKey.getValue())) {
          throw new ErrorType(IXmlFault.SoapCode.SERVER, 3,
              "ERROR : input key parameter and stored key not the same");
        }
        if (_monitor.isTracing(2)) {
          _monitor.traceText("Service Key parameter same as stored key.OK, let's remove it");
        }

        // get the stored timestamp associated to this ServicKey

        String timestampsStr = (String) session.getAttribute(storedKey);
        if (_monitor.isTracing(2)) {
          _monitor.traceText("ServiceKey timestamp =" + timestampsStr);
        }

        String storedCredsName = storedKey + "_creds";
        CredentialSet storedCtx = (CredentialSet) session.getAttribute(storedCredsName);

        if (_monitor.isTracing(2)) {
          _monitor.traceText("stored creds ID =" + storedCtx.getID());
        }

        // let's remove the attribute associated with this ServiceKey;
        session.removeAttribute(storedKey);

        // then let's remove the servicekey from the Session
        session.removeAttribute("V2ServiceKey");
        session.removeAttribute(storedCredsName);

      }
      if (_monitor.isTracing(1)) {
        _monitor.traceText("<Exit removeServiceKey");
      }

    } catch (ServiceKeyException e) {
      e.printStackTrace();
      throw new ErrorType(IXmlFault.SoapCode.SERVER, 3, e.getLocalizedMessage());
    }
  }

  /**
   * return a new String to be associated to a key. The name supposes the ID to be a UUID.
   * 
   * @return the version character followed by a new UUID in hexadecimal form
   */
  private synchronized String generateIDForKey() {
    return _charVersion + UUID.getNewUUIDHEXString();
  }
}
