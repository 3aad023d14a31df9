package com.calnera.infra.ws.keymgt.utils;

import com.calnera.infra.ws.keymgt.exceptions.PLMKeyException;
import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;

import java.util.StringTokenizer;

public class AdminKeyUtils
{

  private static  String _SK = "PLACEHOLDER_SECRET_KEY";
  private  static String _IK = "PLACEHOLDER_ADMIN_KEY";
  private  static int _Algo = 1;
  private  static  String errMessage = "Error : wrong data in the contextURI";

  public String getSK()
  {
    return _SK;  
  }
  
  public String getIK()
  {
    return _IK;
  }
  
  public int getAlgo()
  {
    return _Algo;
  }

  public  static final String TRACE = "AdminKeyUtils";
  private static CATIMonitor _monitor = CATMonitorManager.get(TRACE);



  // verify the adminKey's syntax and the contextURI, then decode the key to check its value
  public static boolean isAdminKeyContext(String adminKey,String contextURI) throws PLMKeyException {

    // we check the syntax
    // now we check if encoded admin key starts with a 'Z' and ends with 'Q=='
    if (adminKey.charAt(0)!='Z')
      return false;
    if (!adminKey.endsWith("Q=="))
      return false;


    StringTokenizer tk = new StringTokenizer(contextURI,":");
    // we check if the contextURI starts with KEYADMIN:
    if (!tk.hasMoreTokens())
      throw new PLMKeyException(errMessage);
    if (!tk.nextToken().equals("KEYADMIN"))
      return false;

    // the token after KEYADMIN must be the secret key
    if (!tk.hasMoreTokens())
      throw new PLMKeyException(errMessage);
    String secretStr = tk.nextToken();
    if (!secretStr.equals(AdminKeyUtils._SK))
      throw new PLMKeyException(errMessage);

    // now we need to check which type of Algorithm
    if (!tk.hasMoreTokens())
      throw new PLMKeyException(errMessage);
    String secretAlgoString = tk.nextToken();
    int secretAlgo = Integer.parseInt(secretAlgoString);

    // we check the secretAlgo parameter
    if (secretAlgo != AdminKeyUtils._Algo)
      throw new PLMKeyException(errMessage);

    // now decode the value of the key to check if it's a PLM Admin Key
    try {
      if (_monitor.isTracing(1))
        _monitor.traceText("adminKeyContext : check if the call will create an admin key");
      String decodedAdminKeyValue = EncodingUtils.decodeData(adminKey,AdminKeyUtils._SK,AdminKeyUtils._Algo);
      if (decodedAdminKeyValue.equals(AdminKeyUtils._IK)) {
        return true;
      }
      else {
        throw new PLMKeyException("the input ADMIN KEY is invalid");
      }
    } catch(Exception e) {
      e.printStackTrace();
      throw new PLMKeyException("Error in getting real adminKey Value",e);
    }

  }
}
