package com.calnera.infra.ws.keymgt.psty;

import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.util.ContextUtil;
import com.calnera.apps.domain.util.MapList;
import com.calnera.apps.domain.util.eMatrixDateFormat;
import com.calnera.infra.ws.keymgt.def.CredentialsType;
import com.calnera.infra.ws.keymgt.def.Utils;
import com.calnera.infra.ws.keymgt.exceptions.PLMKeyException;
import com.calnera.infra.ws.keymgt.exceptions.PLMKeyExpirationException;
import com.calnera.infra.ws.keymgt.itf.IPersistencyDriver;
import com.calnera.infra.ws.keymgt.itf.PLMKeyStatus;
import com.calnera.infra.ws.keymgt.utils.EncodingUtils;
import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;
import com.calnera.jsystem.util.Sys;

import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;

import matrix.db.Attribute;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectItr;
import matrix.db.BusinessObjectList;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Query;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class M1PersistencyDriver implements IPersistencyDriver
{

  public static final String TRACE =  "SKM1Persistency" ;
  public static final String GMT_0_00 =  "GMT+0:00" ;

  private static final String STAR = "*";

  private static final String jsysVaultNameProp = "JSystemWS.VaultName"; 
  private static final String jsysDefaultVaultName = "eService Administration"; 
  private static final String jsysWSPLMKeyBOType = "Service Key"; 
  private static final String jsysWSSessionKeyPolicy="Service Key"; 
  private static final String jsysWSTypeRev= "-"; //by default
  private static final String jsysWSAppIDAttr="WSKey Application ID";
  private static final String jsysWSAppCreds="WSKey Credentials";  
  private static final String jsysWSAppSK ="WSKey Value";
  private static final String jsysWSAppType ="WSKey Type";
  private static final String jsysWSValidDateAttr="Expiration Date";  

  private final static String genericExpirationDateAttr="attribute[Expiration Date].generic";
  private static final String emptyString="";

  private static final String genericDateFormat="originated.generic";
  private static final String carRet="\n";

  private static final String blankString = "";  
  private static final String http = "http://";
  private static final String sep = "/";  

  private static final String queryCommand ="temp query bus Service Key  * * where attribute[<ATT>] <OP> '<VAL>''";
  private static final String simpleCountCommand ="eval expr 'count TRUE' on temp query bus \"Service Key\"  * *;";
  private static final String whereCountCommand ="eval expr 'count TRUE' on temp query bus \"Service Key\"  * * where \"attribute[<ATT>] <OP> '<VAL>'\"";
  private static final String paramWhereCountCommand ="eval expr $1 on temp query bus $2 $3 $4 where $5";
  private static final String countTrueExpr ="count TRUE";
  private static final String whereAttClause = "attribute[<ATT>] <OP> '<VAL>' ";
  private static final String appIDWhereClause ="attribute[WSKey Application ID] == 'XXX' ";
  private static final String sAtt = "<ATT>";  
  private static final String sOp = "<OP>";  
  private static final String sVal = "<VAL>";  

  private static final String defRootURI = "/ematrix";
  private static final String sAND = " AND ";

  private static final String attName = "attribute[X]";
  private static final String KEYADMCSID = "KEYADMIN";

  private static final String WrongDataKeyMsg="ERROR : wrong data associated with Key ";

  /**
   * Error message when a key is not found
   */
  private static final String ERROR_GETTING_KEY = "Error when getting the Key \"";

  //messages for several operations

  private static final String ERROR_NOT_AND_ADMINISTRATION_KEY="ERROR: not and Administration Key :";

  private static final String ERROR_CONNECTING_CONTEXT="ERROR: connecting Context";
  private static final String ERROR_TRANS_START="ERROR : starting context Transaction";  
  private static final String ERROR_COMMIT ="ERROR : committing context Transaction";
  private static final String ERROR_KEY_REMOVAL ="ERROR : removing plmkeys";

  private static final String ERROR_CREATING_CONTEXT="ERROR: creating Context";
  private static final String ERROR_CREATING_BO="ERROR: creating BusinessObject";
  private static final String ERROR_BO_SELECT="ERROR :  BusinessObject.Select failure";
  private static final String ERROR_GETTING_BO_CREATION = "ERROR when getting creation date from BusinessObject ";
  private static final String ERROR_SETTING_BO_ATTS="ERROR setting BusinessObject attributes values.";

  private static final String colon = ":";

  private static final String pwdTagO = "<password>";
  private static final String pwdTagC = "</password>";
  private static final String hiddenValue = "******";

  /**
   * monitor TraceAddIn
   */
  private static CATIMonitor _monitor = CATMonitorManager.get(TRACE);


  /**
   * MatrixDate format from environment.
   */
  private DateFormat _df1 = null;


  private String _vault= null;

  /**
   * matrix db server root
   */
  private static String _remoteServerURI = null;

  private static Hashtable _admKeys= null;
  private static Hashtable<String, Context> _admKeyCtx = null;

  StringList _validitySelectable = null;

  StringList _keyDataSelectableList = null;

  /**
   * constructor. Use default value for server context. value is setted from 
   * "ODTEnoviaServer" and "ODTEnoviaRootURI" environment variables.<br>
   * E.g. if you set ODTEnoviaServer="server.example:8080" and ODTEnoviaRootURI="deployed-server", the remote URI used 
   * to build remote context is "http://server.example:8080/deployed-server".
   */
  public M1PersistencyDriver()
  {
	  String dateFormatName = eMatrixDateFormat.getEMatrixDateFormat();
	    if( _monitor.isTracing(1))
	    {
	    	System.out.println("MatrixDateFormat="+dateFormatName);
	    }
   
    _df1 = DateFormatUtil.getGenericDateFormat();
    initODTEnvironment();
  }
  /**
   * @param iRootURI
   */
  public M1PersistencyDriver(String iRootURI)
  {
    this();
    if(!checkURI(iRootURI))
    {
      if(_monitor.isTracing(1))
      {
        _monitor.traceText("invalid rootUri:\""+iRootURI+"\"");
      }
      return;
    }
    _remoteServerURI = iRootURI;
  }

  public String getServerURI(){ return _remoteServerURI; }

  /**
   * return the PLMKey status for keys used to manage other keys.
   * @param iAdminKey the admin key to be checked.
   * @return 0 operation is successfull<BR>
   *         1: Admin Key doent exist<BR>
   *         2:Admin key has expired<BR>
   *         3:Key has a wrong ID<BR>
   *         4: key Type cannot be found.
   */
  public int getAdminKeyStatus(String iAdminKey) throws PLMKeyException
  {
    if(_monitor.isTracing(1)){ _monitor.traceText("> getAdminKeyStatus for \""+iAdminKey+"\"");}
    Calendar cal = null;
    Date curDate = null;

    Hashtable keyCreds = null;

    if( _admKeys != null && _admKeys.containsKey(iAdminKey))
    {
      keyCreds = (Hashtable) _admKeys.get(iAdminKey);
    }
    else
    {
      keyCreds = getCredentialsFromKey(iAdminKey, CredentialsType.AllType); 
    }
    if(keyCreds == null)
    {
      return ADMKEY_UNKNOWN;
    }

    String appID = (String)keyCreds.get("infra:appID");
    if(appID==null)
    {
      return ADMKEY_INVALID;
    }
    
    if(!appID.equals(KEYADMCSID))
    {
      return ADMKEY_NOTADMINKEY;
    }

    Date expirationDate = (Date) keyCreds.get("infra:keyExpiration");
    
    cal = Calendar.getInstance();
    curDate=cal.getTime();
    if(curDate.after(expirationDate))
    {
    	return ADMKEY_EXPIRED;
    }
    return ADMKEY_VALID;
  }

  /**
   * @see com.calnera.infra.ws.keymgt.itf.IPersistencyDriver#getValidityStatus(java.lang.String, java.lang.String)
   */
  public PLMKeyStatus getValidityStatus(String iAdminKey, String iKey) throws PLMKeyException
  {
    if( _monitor.isTracing(1)){ _monitor.traceText("> getValidityStatus (String iAdminKey, String key) ");}
    Context ctx = null;

    PLMKeyStatus status = null;

    //check that iAdminKey is an AdministationKey, construct the context...
    {
      if( _monitor.isTracing(2))
      { 
        _monitor.traceText("checking adminKey");
        _monitor.traceIndent();
      }

      checkIsAdminKey(iAdminKey);
      ctx = getContextFromAdminKey(iAdminKey);
      
      if( _monitor.isTracing(2))
      { _monitor.traceUnindent();}
    }

    BusinessObject key=null;
    BusinessObjectWithSelect bosel = null;
    Date curDate=null;
    String rDate = null;
    DateFormat df = null;
    try
    {
      if( _monitor.isTracing(2))
      { _monitor.traceText("\t getting  the key Business Object.");}
        
      key = new BusinessObject(jsysWSPLMKeyBOType, iKey, jsysWSTypeRev, _vault);

      if(_validitySelectable ==null)
      {
        _validitySelectable  = new StringList();
        _validitySelectable.add(genericDateFormat);
        _validitySelectable.add(genericExpirationDateAttr);
      }

      String oid = key.getObjectId(ctx);
      String oids[] = {oid};
      BusinessObjectWithSelectList lbos = BusinessObject.getSelectBusinessObjectData(ctx,oids,_validitySelectable);

      bosel = lbos.getElement(0);

      if( _monitor.isTracing(2))
      { _monitor.traceText("\t BO with select data instantiated.");}
      
      rDate = bosel.getSelectData(genericExpirationDateAttr);
      df = DateFormatUtil.getGenericDateFormat();
      Date expirationDate = df.parse(rDate);

      curDate = GregorianCalendar.getInstance(TimeZone.getTimeZone(GMT_0_00)).getTime();
      
      if( _monitor.isTracing(2))
      { _monitor.traceText("\t current date = "+df.format(curDate)+" - key expiration date = "+df.format(expirationDate));}

      if(expirationDate.before(curDate))
      {
        status = new PLMKeyStatus(PLMKeyStatus.OBSOLETE_KEY);
      }
      else
      {
        status = new PLMKeyStatus(PLMKeyStatus.VALID_KEY);
      }
    }
    catch(matrix.util.MatrixException e)
    {
      System.out.println(ERROR_GETTING_KEY);
      status = new PLMKeyStatus(PLMKeyStatus.UNKNOWN_KEY);
    }
    catch(ParseException e)
    {
      e.printStackTrace();
      throw new PLMKeyException("ERROR : parsing date"+rDate);
    }

    if( _monitor.isTracing(1)){ _monitor.traceText("<  exit getValidityStatus");}    
    return status;
  }

  /**
   * delete {@link IPersistencyDriver#removeKeys(String,List)}
   * @param iAdminKey: necessary to get the context. Only admin key can remove a key.
   * @see com.calnera.infra.ws.keymgt.itf.IPersistencyDriver#removeKeys(java.lang.String, java.util.List)
   */
  public int removeKeys(String iAdminKey,List iPLMKeys) throws PLMKeyException
  {
    if( _monitor.isTracing(1)){ _monitor.traceText("> removeKeys(adminKey, List (Keys)");}

    Context ctx = null;

    //check that iAdminKey is an AdministationKey, construct the context...
    {
      if( _monitor.isTracing(2))
      { 
        _monitor.traceText("checking adminKey");
        _monitor.traceIndent();
      }
      checkIsAdminKey(iAdminKey);
      ctx = getContextFromAdminKey(iAdminKey);
      if( _monitor.isTracing(2))
      { _monitor.traceUnindent();}
    }

    int iRet = removeKeys(ctx,iPLMKeys);

    if( _monitor.isTracing(1)){ _monitor.traceText("< exit removeKeys. ");}

    return iRet;
  }

  /**
   * store the data in M1 objects
   * <ul> 
   * <li>plmKey is the name of the plm Key BO</li> 
   *<li>appID is the application ID to add as attribute</li>
     xmlCreds xml credentials that wil be crypted the attribute of the plmkey BO.
     <li>xmlCreds must have <password> and <password> tags.</li>
   * </ul>
   *@see com.calnera.infra.ws.keymgt.itf.IPersistencyDriver#storeKeyCredentials(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
   */
  public int storeKeyCredentials(String iAdminKey, String iPLMKey, String iAppID, String xmlCreds) throws PLMKeyException
  {
    if( _monitor.isTracing(1)){ _monitor.traceText("> storeKeyCredentials (adminkey,plmkey,appid,xmlcreds)");}
    Context ctx = null;
    int res = 0;

    //check that iAdminKey is an AdministationKey, construct the context...
    {
      if( _monitor.isTracing(2))
      { 
        _monitor.traceText("checking adminKey");
        _monitor.traceIndent();
      }

      checkIsAdminKey(iAdminKey);
      ctx = getContextFromAdminKey(iAdminKey);
      if( _monitor.isTracing(2))
      { _monitor.traceUnindent();}
    }

    if( _monitor.isTracing(2))
    { 
      _monitor.traceText("calling storeKeyCredentials( ctx...)");
      _monitor.traceIndent();
    }

    res = storeKeyCredentials(ctx,iPLMKey,iAppID,xmlCreds);
    if( _monitor.isTracing(2))
    { _monitor.traceUnindent();}    
    if( _monitor.isTracing(1)){ _monitor.traceText("<exit storeKeyCredentials ");}
    return res;
  }


  /**
   * same principle as {@link #storeKeyCredentials(String,String,String,String)}, but the context is built from the given user and password.
   * @param iUserName: userName
   * @param iPassWord: password associated to username.
   * @param iPLMKey: The plm key unique identifier.
   * @param iAppID: The application ID
   * @param iCreds: xml structure containing credentials.
   */
  public void storeKeyCredentials(String iUserName,String iPassWord, String iPLMKey, String iAppID, String iCreds) throws PLMKeyException
  {
    if( _monitor.isTracing(1)){ _monitor.traceText("> storeKeyCredentials (userID,pwd,plmkey,appid,xmlcreds)");}

    Context ctx = null;

    //first create a context from userID and pwd
    {
      if( _monitor.isTracing(2))
      { _monitor.traceText("building a context from user/pwd values");} 
      try
      {
        String host = blankString;
        if(_remoteServerURI!=null)
        {
          host = _remoteServerURI;
        }
        ctx = new Context(host);
        ctx.setUser(iUserName);
        ctx.setPassword(iPassWord);
      }
      catch (MatrixException e1)
      {
        e1.printStackTrace();
        throw new PLMKeyException("error when creating a new M1 Context",e1);
      }
      if (ctx.checkContext() == false)
      {
        if( _monitor.isTracing(1))
        {
          _monitor.traceText("Error when checking context (user=\""+iUserName+"\"");
        }        
        throw new PLMKeyException("failed to check context with userID=\""+iUserName+"\"");
      }
    }

    if( _monitor.isTracing(2))
    { 
      _monitor.traceText("calling  storeKeyCredentials( ctx...)");
      _monitor.traceIndent();
    }

    storeKeyCredentials(ctx,iPLMKey,iAppID,iCreds);

    if( _monitor.isTracing(2))
    { _monitor.traceUnindent();}

    if( _monitor.isTracing(1)){ _monitor.traceText("<exit storeKeyCredentials ");}
  }

  /**
   * returns the list of ids stored in the persistency layer
   * @return Collection of ids
   *@see com.calnera.infra.ws.keymgt.itf.IPersistencyDriver#getAppIDs(java.lang.String)
   */
  public Collection getAppIDs(String iAdminKey) throws PLMKeyException
  {
    if( _monitor.isTracing(1)){ _monitor.traceText("> get AppIDs (AdminKey=\""+iAdminKey+"\") ");}
    Context ctx = null;
    //check that iAdminKey is an AdministationKey, construct the context...
    {
      if( _monitor.isTracing(2))
      { 
        _monitor.traceText("checking adminKey");
        _monitor.traceIndent();
      }
      checkIsAdminKey(iAdminKey);
      ctx = getContextFromAdminKey(iAdminKey);
      if( _monitor.isTracing(2))
      { _monitor.traceUnindent();}
    }
    if(ctx.isConnected() == false)
    {
      if( _monitor.isTracing(2))
      { _monitor.traceText("connecting the context");}
      
      try
      {
        ctx.connect();
      }
      catch (MatrixException e)
      {
        System.out.println(ERROR_CONNECTING_CONTEXT);
        e.printStackTrace();
        throw new PLMKeyException(ERROR_CONNECTING_CONTEXT);
      }
    }
    try
    {
      StringList attList = new StringList(2);
      String a = attName.replaceFirst("X", jsysWSAppIDAttr);
      attList.add(a);

      if( _monitor.isTracing(2))
      { _monitor.traceText("execute query to get all application IDs ");}      
      MapList lst = DomainObject.findObjects(ctx,jsysWSPLMKeyBOType,"*",blankString,attList);


      Hashtable hAppIds = null;
      for(int i=0;i<lst.size();i++)
      {
        Map m= (Map) lst.get(i);
        String appID = (String) m.get(a);
        if(hAppIds==null)
        {
         hAppIds = new Hashtable();
         if( _monitor.isTracing(2))
         { _monitor.traceText("\t got one new ID : "+appID);}          
         hAppIds.put(appID,appID);
        }
        else
        {
          if(hAppIds.containsKey(appID)==false)
          {
            if( _monitor.isTracing(2))
            { _monitor.traceText("\t got one new ID : "+appID);}
            hAppIds.put(appID,appID);
          }
        }
      }
      if( _monitor.isTracing(1)){ _monitor.traceText("< exiting getAppIDs");}
      return (hAppIds == null) ? new ArrayList() : hAppIds.values();
    }
    catch(matrix.util.MatrixException e)
    {
      e.printStackTrace();
      throw new PLMKeyException(e.getMessage());
    }
  }

  /**
   * @see com.calnera.infra.ws.keymgt.itf.IPersistencyDriver#cleanInvalidKeys(java.lang.String)
   */
  public int cleanInvalidKeys(String iAdminKey) throws PLMKeyException
  {
    if( _monitor.isTracing(1)){ _monitor.traceText("> cleanInvalidKeys (adminKey) ");}
    int res = 0;

    //check that iAdminKey is an AdministationKey, construct the context...
    {
      if( _monitor.isTracing(2))
      { 
        _monitor.traceText("checking adminKey");
        _monitor.traceIndent();
      }
      checkIsAdminKey(iAdminKey);
      Context ctx = getContextFromAdminKey(iAdminKey);
      res = cleanInvalidKeys(ctx);
    }    

    if( _monitor.isTracing(2))
    { _monitor.traceUnindent();}
    
    if( _monitor.isTracing(1)){ _monitor.traceText("< exiting cleanInvalidKeys");}    
    return res;
  }

  /**
   * clean the invalid keys attached to a context associated with an Admin key
   * @param ctx the M1 Context:
   * @throws PLMKeyException
   */
  public int cleanInvalidKeys(Context ctx) throws PLMKeyException
  {
    return cleanInvalidKeys(ctx,STAR);
  }

  /**
   * @see com.calnera.infra.ws.keymgt.itf.IPersistencyDriver#cleanInvalidKeys(java.lang.String, java.lang.String)
   */
  public int cleanInvalidKeys(String iAdminKey, String iAppID) throws PLMKeyException
  {
    int res=0;

    if( _monitor.isTracing(1))
    {      _monitor.traceText("cleanInvalidKeys(iAdminKey=\""+iAdminKey+"\" , appID =\""+iAppID+"\")");}

    //check that iAdminKey is an AdministationKey, construct the context...
    {
      if( _monitor.isTracing(2))
      { 
        _monitor.traceText("checking adminKey");
        _monitor.traceIndent();
      }
      checkIsAdminKey(iAdminKey);
      Context ctx = getContextFromAdminKey(iAdminKey);
      
      res = cleanInvalidKeys(ctx,iAppID);
      
      if( _monitor.isTracing(2))
      { _monitor.traceUnindent();}
    }
    if( _monitor.isTracing(1)) { _monitor.traceText("< exit cleanInvalidKeys"); }      
    return res;
  }

  /**
   * @see com.calnera.infra.ws.keymgt.itf.IPersistencyDriver#getKeysCount(String, boolean)
   */
  public int getKeysCount(String iAdminKey, boolean iInvalidOnly) throws PLMKeyException
  {
    if( _monitor.isTracing(1))
    { 
      String sinv = (iInvalidOnly==true) ? "true" : "false";
      _monitor.traceText("> getKeysCount(adminKey=\""+iAdminKey+"\" , \""+sinv+"\")");
    }
    int res = 0;
    //check that iAdminKey is an AdministationKey, construct the context...
    {
      if( _monitor.isTracing(2))
      { 
        _monitor.traceText("checking adminKey");
        _monitor.traceIndent();
      }

      checkIsAdminKey(iAdminKey);

      Context ctx = getContextFromAdminKey(iAdminKey);

      res = getKeysCount(ctx,iInvalidOnly);

      if( _monitor.isTracing(2))
      { _monitor.traceUnindent();}
    }
    if( _monitor.isTracing(1)){ _monitor.traceText("< exit getKeysCount");}      
    return res;
  }

  /**
   * @see com.calnera.infra.ws.keymgt.itf.IPersistencyDriver#getKeysCount(java.lang.String, java.lang.String, boolean)
   */
  public int getKeysCount(String iAdminKey, String iAppID, boolean iInvalidOnly) throws PLMKeyException
  {
    if( _monitor.isTracing(1))
    {
      String sinv = (iInvalidOnly==true) ? "true" : "false";
      _monitor.traceText("> getKeysCount(adminKey=\""+iAdminKey+"\" , appID=\""+iAppID+"\", \"invalidOnes="+sinv+"\")");
    }

    int res = 0;

    //check that iAdminKey is an AdministationKey, construct the context...
    {
      if( _monitor.isTracing(2))
      { 
        _monitor.traceText("checking adminKey");
        _monitor.traceIndent();
      }

      checkIsAdminKey(iAdminKey);

      Context ctx = getContextFromAdminKey(iAdminKey);

      res = getKeysCount(ctx,iAppID,iInvalidOnly);

      if( _monitor.isTracing(2))
      { _monitor.traceUnindent();}
    }
    if( _monitor.isTracing(1)){ _monitor.traceText("< exit getKeysCount");}
    return res;
  }

  public List getKeysName(String iAdminKey, int iStartIndex, int iEndIndex, boolean iInvalidOnly) throws PLMKeyException
  {
      List listOfKeys = getKeysName(iAdminKey, STAR, iInvalidOnly);
      if ( iStartIndex == -1 && iEndIndex == -1){
    	  return listOfKeys;
      }
      if (iStartIndex == -1){
    	  iStartIndex = 0;
      }
      if (iEndIndex == -1){
    	  iEndIndex  = listOfKeys.size();
      }
      else{
    	  iEndIndex = iEndIndex + 1;
      }
      return listOfKeys.subList(iStartIndex, iEndIndex);
  }
  /**
   * @see com.calnera.infra.ws.keymgt.itf.IPersistencyDriver#getKeysName(String, String, boolean)
   */
  public List getKeysName(String iAdminKey, String iAppID, boolean iInvalidOnly) throws PLMKeyException
  {
    if( _monitor.isTracing(1))
    {
      String sinv = (iInvalidOnly==true) ? "true" : "false";      
      _monitor.traceText("> getKeysName (iAdminKey=\""+iAdminKey+"\" , appID =\""+iAppID+"\", invalidOnes=\""+sinv+"\")");
    }

    Context ctx = null;
    //check that iAdminKey is an AdministationKey, construct the context...
    {
      if( _monitor.isTracing(2))
      { 
        _monitor.traceText("checking adminKey");
        _monitor.traceIndent();
      }
      checkIsAdminKey(iAdminKey);
      ctx = getContextFromAdminKey(iAdminKey);
    }
    List lk = getKeysName(ctx,iAppID,iInvalidOnly);
    if( _monitor.isTracing(2))
    { _monitor.traceUnindent();}
    if( _monitor.isTracing(1)) { _monitor.traceText("< exiting getKeysNames");}
    return lk;
  }

  public Hashtable getKeys(String iAdminKey, int iStartIndex, int iEndIndex, boolean iInvalidOnly) throws PLMKeyException
  {
    if( _monitor.isTracing(1))
    {
      String sinv = (iInvalidOnly==true) ? "true" : "false";      
      _monitor.traceText("> getKeysName (iAdminKey=\""+iAdminKey+"\" , startIndex =\""+iStartIndex+"\" , endIndex =\""+iEndIndex+"\", invalidOnes=\""+sinv+"\")");
    }

    Context ctx = null;
    Hashtable result = null;
    //check that iAdminKey is an AdministationKey, construct the context...
    {
      if( _monitor.isTracing(2))
      { 
        _monitor.traceText("checking adminKey");
        _monitor.traceIndent();
      }
      checkIsAdminKey(iAdminKey);
      ctx = getContextFromAdminKey(iAdminKey);
    }
    if( _monitor.isTracing(2))
    { 
      _monitor.traceUnindent();
      _monitor.traceText("getting keys");
      _monitor.traceIndent();
    }    
    result = getKeys(ctx,STAR,iStartIndex,iEndIndex,iInvalidOnly);
    if( _monitor.isTracing(2))
    { _monitor.traceUnindent();}
    if( _monitor.isTracing(1)) { _monitor.traceText("< exiting getKeysNames");}
    return result;
  }

  /**
   * @see com.calnera.infra.ws.keymgt.itf.IPersistencyDriver#getKeys(java.lang.String, java.lang.String, int, int, boolean)
   */
  public Hashtable getKeys(String iAdminKey, String iAppID, int iStartIndex, int iEndIndex, boolean iInvalidOnly) throws PLMKeyException
  {
    if( _monitor.isTracing(1))
    {
      String sinv = (iInvalidOnly==true) ? "true" : "false";      
      _monitor.traceText("> getKeys (iAdminKey=\""+iAdminKey+"\" , appID =\""+iAppID+"\" , startIndex =\""+iStartIndex+"\" , endIndex =\""+iEndIndex+"\", invalidOnes=\""+sinv+"\")");
    }

    Context ctx = null;
    Hashtable result = null;

    if( _monitor.isTracing(2))
    { 
      _monitor.traceText("  checking adminKey and getting ctx");
      _monitor.traceIndent();
    }    
    //check that iAdminKey is an AdministationKey, construct the context...
    {
      checkIsAdminKey(iAdminKey);
      ctx = getContextFromAdminKey(iAdminKey);
    }
    if( _monitor.isTracing(2))
    { 
      _monitor.traceUnindent();
      _monitor.traceText("  getting keys");
      _monitor.traceIndent();
    }    
    result = getKeys(ctx,iAppID,iStartIndex,iEndIndex,iInvalidOnly);
    if( _monitor.isTracing(2))
    { _monitor.traceUnindent();}
    if( _monitor.isTracing(1)) { _monitor.traceText("< exiting getKeys");}
    return result;  
  }

  public BusinessObjectList getExpiredKeys(String iAdminKey,String iAppID) throws PLMKeyException
  {
    if( _monitor.isTracing(1)){ _monitor.traceText("> getExpiredKeys (adminKey=\""+iAdminKey+"\" , appID=\""+iAppID+"\")"); }
    _monitor.traceIndent();
    BusinessObjectList keys = null;
      
    Context ctx = null;

    //check that iAdminKey is an AdministationKey, construct the context...
    {
      if( _monitor.isTracing(2))
      { 
        _monitor.traceText("  checking adminKey");
        _monitor.traceIndent();
      }
      
      checkIsAdminKey(iAdminKey);
      
      if( _monitor.isTracing(2))
      { 
        _monitor.traceUnindent();
        _monitor.traceText("  getting context from adminKey");
        _monitor.traceIndent();
      }      
      ctx = getContextFromAdminKey(iAdminKey);
      if(ctx.isConnected()==false)
      {
        try
        {
          ctx.connect();
        }
        catch (MatrixException e)
        {
          e.printStackTrace();
          throw new PLMKeyException("ERROR: connecting Context");
        }
      }
    }
    if( _monitor.isTracing(2))
    { 
      _monitor.traceUnindent();
      _monitor.traceText("  getting expired keys from context");
      _monitor.traceIndent();
    }    
    
    keys = getExpiredKeys(ctx,iAppID);
    if( _monitor.isTracing(2))
    { _monitor.traceUnindent();}
    if( _monitor.isTracing(1)){ _monitor.traceText("< exit getExpiredKeys(...)");}
    return keys;
  }

  /**
   * check the PLMKey use this method as a prerequisite before setting an HTTP header with a plm Key.
   * @param iPLMKey PLMKey to check
   * @exception PLMKeyException exception pointing the reason of failure.
   */
  public void checkPLMKey(String iPLMKey) throws PLMKeyException
  {
    if( _monitor.isTracing(1)){ _monitor.traceText("> checkPLMKey \""+iPLMKey+"\"");}
    Hashtable ht = null;
    if( _monitor.isTracing(2))
    { _monitor.traceText("getting associated credentials ");}
    ht = getCredentialsFromKey(iPLMKey,CredentialsType.ValidityType);
    if( ht != null)
    {
      if( _monitor.isTracing(2))
      { _monitor.traceText("checking key expiration date ");}
      checkExpirationDate(iPLMKey,ht);
    }
    if( _monitor.isTracing(1)) { _monitor.traceText("< exit checkPLMKey");}
  }


  /**
   * removes all keys provided in the list
   * @param ctx M1 Context
   * @param iPLMKeys list of PLMKeys to remove.
   * @return number of deleted keys.
   * @throws PLMKeyException chained MatrixException 
   */
  private int removeKeys(Context ctx,List iPLMKeys ) throws PLMKeyException
  {
    if( _monitor.isTracing(1)) { _monitor.traceText("> removeKeys (ctx,key list) : " + (iPLMKeys == null ? 0 : iPLMKeys.size()) + " keys to delete"); }
    int res = 0;
    BusinessObject key = null;
    if (iPLMKeys == null)
    {
      return 0;
    }
    if (iPLMKeys.size() == 0)
    {
      return 0;
    }
    Iterator it = null;
    int step = 0;
    try
    {
      if(ctx.isConnected()==false) { ctx.connect(); }
      step = 1;
      ctx.start(true);
      step = 2;

      //remove the PLMKeys one by one and skip error BO.
      it = iPLMKeys.iterator();
      while (it.hasNext())
      {
        try
        {
          key = new BusinessObject(jsysWSPLMKeyBOType, (String) it.next(), jsysWSTypeRev, _vault);
          key.remove(ctx);
          res++;
        }
        catch (MatrixException e)
        {
          if( _monitor.isTracing(5))
          {
            _monitor.traceText("ERROR when removing plmkey \""+key.getName()+"\"");
          }
        }
      }
      step = 3;
      ctx.commit();
    }
    catch (MatrixException e)
    {
      e.printStackTrace();
      String msg = "";
      switch (step)
      {
        case 0: msg = ERROR_CONNECTING_CONTEXT; break;
        case 1: msg = ERROR_TRANS_START; break;
        case 2: msg = ERROR_KEY_REMOVAL; break;
        case 3: msg = ERROR_COMMIT; break;
      }
      throw new PLMKeyException(msg);
    }

    if( _monitor.isTracing(1)) { _monitor.traceText("< exit removeKeys : " + res + " keys deleted. "); }
    return res;
  }

  /**
   * Stores a data in business object fields. Key is asociated with infoToStore.
   * @param ctx M1 Context
   * @param iPLMKey main PLM key
   * @param iAppID application ID
   * @param xmlCreds xml formatted data.
   * @throws PLMKeyException wrapping M1 MatrixException 
   */
  private int storeKeyCredentials(Context ctx,String iPLMKey,String iAppID,String xmlCreds) throws PLMKeyException
  {
    if (_monitor.isTracing(1))
    {
      StringBuilder sb = new StringBuilder("> storeKeyCredentials ( ctx,  key=\"");
      sb.append(iPLMKey);
      sb.append(",\n\tappid=\"");
      sb.append(iAppID);
      sb.append("\",\n\t creds=\"");
      int iStart = xmlCreds.indexOf(pwdTagO);
      iStart += pwdTagO.length();
      int iStop = xmlCreds.indexOf(pwdTagC);
      sb.append(xmlCreds.substring(0,iStart));
      sb.append(hiddenValue);
      sb.append(xmlCreds.substring(iStop));
      sb.append("\")");
      _monitor.traceText(sb.toString());
    }

    String exceptionMessage = "Storage of Key credentials : ";
    int step = 0;
    String sExpirationDate = blankString;
    String sCreationDate = blankString;
    try
    {
      if (ctx.isConnected() == false)
      {
        ctx.connect();
      }
      step = 1;
      ctx.start(true);
      step = 2;

      if( _vault ==null)
      {  
        _vault = Sys.getEnvEx(jsysVaultNameProp);
      }
      if( _vault == null)
      {
        _vault =  jsysDefaultVaultName;
      }


      if(_monitor.isTracing(2)) {  _monitor.traceText("creating the BO for plmkey"); }
      BusinessObject key = new BusinessObject(jsysWSPLMKeyBOType, iPLMKey, jsysWSTypeRev, _vault);
      key.create(ctx, jsysWSSessionKeyPolicy);
      step =3;
      
      if(_monitor.isTracing(2)) {  _monitor.traceText("getting creation date from BO"); }
        
      //now getting the business object creation date and expiration date;
      if(_validitySelectable ==null)
      {
        _validitySelectable  = new StringList();
       _validitySelectable.addElement(genericDateFormat); // creation date
       _validitySelectable.addElement(genericExpirationDateAttr); // expiration date.
      }      
      BusinessObjectWithSelect bws = key.select(ctx,_validitySelectable);
      step =4;
      String sDate = bws.getSelectData(genericDateFormat);
      
      step = 5;      
      if(_monitor.isTracing(2)) {  _monitor.traceText("compute expiration date"); }      
      //current date in generic date format in GMT

      DateFormat genericDF = DateFormatUtil.getGenericDateFormat();
      GregorianCalendar gCal = new GregorianCalendar(TimeZone.getTimeZone(GMT_0_00));  
      Date curDate = gCal.getTime();

      if(_monitor.isTracing(2)) {  _monitor.traceText("creation date computed from GMT zone:\""+genericDF.format(curDate)+"\" into a date object");}

      Date expirationDate = Utils.findEndDate(iAppID,curDate,xmlCreds);
      sDate = genericDF.format(expirationDate);

      if(_monitor.isTracing(2)) {  _monitor.traceText("key expiration date computed in GMT zone: \""+sDate+"\""); }            

      sCreationDate = emptyString;
      sExpirationDate = emptyString;      

      if(_monitor.isTracing(2)) {  _monitor.traceText("credentials encryption"); }      
      
        String sK =null;
        String outStr = null;
        int encryptionType=1;
        try
        {
          sK = EncodingUtils.getSecretKey(encryptionType);
          //encode data with the secret key
          outStr = EncodingUtils.encryptData(xmlCreds,sK, encryptionType);
        } 
        catch (Exception e)
        {
          e.printStackTrace();
          ctx.abort();
          throw new PLMKeyException(exceptionMessage+"encryption error", e);
        }

      step = 5;
      key.setAttributeValue(ctx, jsysWSAppIDAttr, iAppID );
      key.setAttributeValue(ctx, jsysWSAppCreds, outStr ); //encrypted
      key.setAttributeValue(ctx, jsysWSAppSK, sK); //secret key
      key.setAttributeValue(ctx, jsysWSAppType, String.valueOf(encryptionType)); //encryption type
      key.setAttributeValue(ctx, jsysWSValidDateAttr,sDate);

      step = 6;
      ctx.commit();
    }
    catch (MatrixException e)
    {
      e.printStackTrace();
      if (step > 1)
        try
        {
          ctx.abort();
        }
        catch (MatrixException e1)
        {
          e1.printStackTrace();
        }

      String msg = "";
      switch (step)
      {
        case 0:
          msg = ERROR_CONNECTING_CONTEXT;
          break;
        case 1:
          msg = ERROR_TRANS_START;
          break;
        case 2:
          msg = ERROR_CREATING_BO;
          break;
        case 3:
          msg = ERROR_BO_SELECT;
          break;
        case 4:
          msg = ERROR_GETTING_BO_CREATION;
          break;
        case 5:
          msg = ERROR_SETTING_BO_ATTS;
          break;
        case 6:
          msg = ERROR_COMMIT;
          break;
      }
      throw new PLMKeyException(msg);
    }
    catch(ParseException e)
    {
      e.printStackTrace();
      try{ ctx.abort(); } 
      catch (MatrixException e1) {  e1.printStackTrace();} 
      throw new PLMKeyException(exceptionMessage+"dates format exception",e);
    }
    
    if ( _monitor.isTracing(1)) {  _monitor.traceText(" <exit storeKeyCredentials :  key and data stored"); }
    return 0; // success
  }

  /**
   * @param ctx Matrix Context
   * @param iAppID appID to clean
   * @return number of deleted keys
   * @throws PLMKeyException
   */
  private int cleanInvalidKeys(Context ctx,String iAppID) throws PLMKeyException
  {
    if( _monitor.isTracing(1)){ _monitor.traceText("> cleanInvalidKeys(ctx,appID=\""+iAppID+"\")");}

    if( _monitor.isTracing(2))
    {
      _monitor.traceText("  getting expired keys");
      _monitor.traceIndent();
    }    
    BusinessObjectList keys = getExpiredKeys(ctx,iAppID);
    if( _monitor.isTracing(2))
    { _monitor.traceUnindent();}
    BusinessObjectItr boItr = new BusinessObjectItr(keys);
    List lErrorBos = new ArrayList();
    int step  = 0;  
    int res = 0;  
    try
    {
      ctx.start(true);
      step = 1;      
      while(boItr.next())
      {
        BusinessObject iNext = boItr.obj();
        try
        {
          if(_monitor.isTracing(3))
          {
            Attribute att = iNext.getAttributeValues(ctx, jsysWSValidDateAttr);
            String value = att.getValue();
            _monitor.traceText("\t key : "+iNext.getName()+" has expired since : "+value+"removeIt");
          }
          iNext.remove(ctx);
          res++;
        }
        catch(MatrixException e)
        {
          String sMsg="ERROR when deleting key :\""+iNext.getName()+"\". ";
          System.out.println(sMsg);
          System.err.println(sMsg);
        }
      }
      ctx.commit();
      if( _monitor.isTracing(1)){ _monitor.traceText("< exit cleanInvalidKeys");}
      return res;
    }
    catch(Exception e)
    {
      e.printStackTrace();
      String msg = blankString;
      if(step ==0) { msg = ERROR_TRANS_START; }
      if(step ==1) { msg = ERROR_COMMIT; }      
      try
      {
      if(step >=1)
      { ctx.abort(); } 
      }
      catch (MatrixException e1)
      {
        e1.printStackTrace();
      } 
      throw new PLMKeyException(msg);
    }
  }

  private int getKeysCount(Context ctx,boolean iInvalidOnly) throws PLMKeyException
  {
    if( _monitor.isTracing(1)){ _monitor.traceText("> getKeysCount(ctx,boolean)");} 
    MQLCommand mql = new MQLCommand(); 
    boolean bExecuted = false;
    int res = 0;
    if( _monitor.isTracing(2))
    { _monitor.traceText("execute MQL command");}
    int step =0;
    try
    {
      if(ctx.isConnected()==false)
      {
        ctx.connect();
      }
      step = 1;
      if(iInvalidOnly == false)
      {
        bExecuted = mql.executeCommand(ctx,simpleCountCommand);
      }
      else
      {       
        DateFormat df  = DateFormatUtil.getGenericDateFormat();
        GregorianCalendar gCal = new GregorianCalendar(TimeZone.getTimeZone(GMT_0_00));
        Date curDate = gCal.getTime();
        String sCurDate= df.format(curDate);
        String sw = whereCountCommand.replaceFirst(sAtt, jsysWSValidDateAttr);
        sw = sw.replaceFirst(sOp, "<");
        sw = sw.replaceFirst(sVal, sCurDate);
        bExecuted = mql.executeCommand(ctx,sw);
      }
      if(bExecuted == false)
      {
        throw new PLMKeyException("ERROR in  getKeysCount"+ mql.getError());
      }
      if( _monitor.isTracing(2))
      {  _monitor.traceText("command succeeded. Get result."); }        
      step = 2;
      String sRes = mql.getResult();
  
      step = 3;    
      //keep only the first line of the result
      String sOut = sRes;
      int i = sRes.indexOf(carRet);     
      if(i!=-1) { sOut = sRes.substring(0,i); }  
      res = Integer.parseInt(sOut);    
      if ( _monitor.isTracing(1)) { _monitor.traceText("< exit getKeysCount. Result is : "+sOut); }          
      return res;
    }
    catch(Exception e)
    {
      e.printStackTrace();
      String msg = blankString;
      
      if(step ==0) { msg = ERROR_CONNECTING_CONTEXT; }
      if(step ==1){ msg = "ERROR executing query"; }
      if(step ==2){ msg = "ERROR getting the query result"; }
      if(step ==3){ msg = "ERROR parsing integer result"; }      

      throw new PLMKeyException(msg,e);    }
  }

  private int getKeysCount(Context ctx, String iAppID, boolean iInvalidOnly) throws PLMKeyException
  {
    if( _monitor.isTracing(1)){ _monitor.traceText("==> getKeysCount("+iAppID+")"); }
 
    MQLCommand mql = new MQLCommand();  
    try
    {
      String sw = whereAttClause.replaceFirst(sAtt, jsysWSAppIDAttr );
      sw = sw.replaceFirst(sOp, " == ");
      sw = sw.replaceFirst(sVal, Matcher.quoteReplacement(iAppID));
      if(iInvalidOnly == true)
      {
        DateFormat df  = DateFormatUtil.getGenericDateFormat();
        String w = whereAttClause.replaceFirst(sAtt, jsysWSValidDateAttr);
        w = w.replaceFirst(sOp, " < ");
        w = w.replaceFirst(sVal, df.format(new GregorianCalendar(TimeZone.getTimeZone(GMT_0_00)).getTime()));
        sw = sw.concat(sAND).concat(w);
      }

      mql.executeCommand(ctx, paramWhereCountCommand, countTrueExpr, jsysWSPLMKeyBOType, STAR, STAR, sw);

      return Integer.parseInt(mql.getResult().trim()); 
    }catch(MatrixException e)
    {
     e.printStackTrace();
     throw new PLMKeyException("ERROR in  getKeysCount (appID)",e);
    }
  }


  /**
   * Cleans the invalid keys using the given server URI.
   * @param iAdminKey admin key
   * @param serverURI server URI to use during the operation.
   * @return count of Keys cleaned.
   * @throws PLMKeyException
   */
  protected int cleanInvalidKeys(String iAdminKey, URL serverURI) throws PLMKeyException
  {     
	  if( _monitor.isTracing(1)){ _monitor.traceText("> cleanInvalidKeys( adminKey=\""+iAdminKey+"\", url=\""+serverURI.toString()+"\")");}

   //update the remote server uri
   String savedRemoteServerURI = _remoteServerURI; //save it   
   _remoteServerURI = serverURI.toString();

   int iClean= 0;

    if( _monitor.isTracing(2))
    { 
      _monitor.traceText("checking adminKey");
      _monitor.traceIndent();
    }

    try
    {
      checkIsAdminKey(iAdminKey);

      Context ctx = getContextFromAdminKey(iAdminKey);

      iClean = cleanInvalidKeys(ctx);
    }
    finally
    {
      _remoteServerURI = savedRemoteServerURI; //restore former value.
    }

    if( _monitor.isTracing(2))
    { _monitor.traceUnindent();}

    if( _monitor.isTracing(1)) { _monitor.traceText("< exit cleanInvalidKeys. cleaned keys = " + iClean); }       
    return iClean;
  }

  /**
   * Queries objects with applicationID=iAppID
   *  @param ctx Matrix Context
   * @param iAppID AppID to search for in the M1 db
   * @param iInvalidOnly if true return only not valid keys.
   * @return List having names of PLMKeys and not the keys business objects
   * @exception PLMKeyException wrapping M1 MatrixException
   */
  private List getKeysName(Context ctx, String iAppID, boolean iInvalidOnly) throws PLMKeyException
  {
    if( _monitor.isTracing(1))
    { 
      String sinv = (iInvalidOnly==true) ? "true" : "false";      
      _monitor.traceText("> getKeysName(ctx, appID=\""+iAppID+"\", invalidOnes=\""+sinv+"\")");
    }
    
    if( _monitor.isTracing(2)) //only for keys count output
    {
      _monitor.traceText("getting Keys");
      _monitor.traceIndent();
    }    
    BusinessObjectList keys = getKeys(ctx,iAppID,iInvalidOnly);

    if( _monitor.isTracing(2)) //only for keys count output
    {
      _monitor.traceUnindent();      
    }
    
    if( _monitor.isTracing(2))
    { _monitor.traceText("getting BOs names");}
    
    BusinessObjectItr itr = new BusinessObjectItr(keys);
    List lKeys = new ArrayList();
    BusinessObject currentBO=null;
    String currentName=null;
    while(itr.next())
    {
      currentBO = itr.obj();
      currentName = currentBO.getName();
      if( _monitor.isTracing(2))
      { _monitor.traceText("\t "+currentName);}
      lKeys.add(currentName);
    }
    if( _monitor.isTracing(1)){ _monitor.traceText("< exit getKeysName");}
    return lKeys;    
  }

  /** 
   * @param iAdminKey admin key
   * @param iAppID appID
   * @param iInvalidOnly if true return only not valid keys.
   * @return BusinessObjectList
   * @throws PLMKeyException
   */
  private BusinessObjectList getKeys(String iAdminKey,String iAppID,boolean iInvalidOnly) throws PLMKeyException
  {
    if( _monitor.isTracing(1))
    { 
      String sinv = (iInvalidOnly==true) ? "true" : "false";      
      _monitor.traceText("> getKeys( adminKey=\""+iAdminKey+"\", appID=\""+iAppID+"\", invalidOnes=\""+sinv+"\")");
    }    
    
    BusinessObjectList keys = null;    
      
    Context ctx = null;

    //check that iAdminKey is an AdministationKey, construct the context...
    {
      if( _monitor.isTracing(2))
      { 
        _monitor.traceText("checking adminKey");
        _monitor.traceIndent();
      }

      checkIsAdminKey(iAdminKey);
      
      ctx = getContextFromAdminKey(iAdminKey);
    }    

    keys = getKeys(ctx,iAppID,iInvalidOnly);

    if( _monitor.isTracing(2))
    { _monitor.traceUnindent();}
    
    if( _monitor.isTracing(1)){ _monitor.traceText("< exit getKeys");}    
    return keys;
  }

  /** 
   * @param ctx Matrix Context
   * @param iAppID appID
   * @param iInvalidOnly if true return only not valid keys.
   * @return BusinessObjectList
   * @throws PLMKeyException
   */
  private BusinessObjectList getKeys(Context ctx,String iAppID,boolean iInvalidOnly) throws PLMKeyException
  {
    if( _monitor.isTracing(1))
    {
      String sinv = (iInvalidOnly==true) ? "true" : "false";      
      _monitor.traceText("> getKeys( ctx, appID=\""+iAppID+"\", invalidOnes=\""+sinv+"\")");
    }

    boolean matchesAllApps = iAppID == null || iAppID.length() == 0 || STAR.equals(iAppID);

    Query query = null;
    if( _monitor.isTracing(2))
    { _monitor.traceText("  build the query");}
    
    //use query to see if there is keys with specified appID (+ validity attribute if iInvalidOnly is true)
    query = new Query();
    try
    {
      query.create(ctx);
    }
    catch (MatrixException e1)
    {
      e1.printStackTrace();
      throw new PLMKeyException("ERROR creating M1 query object");
    }
    query.setBusinessObjectType(jsysWSPLMKeyBOType);
    query.setBusinessObjectName(STAR); // return all ids.
    query.setBusinessObjectRevision(jsysWSTypeRev);
    if( _vault ==null)
    { _vault = Sys.getEnvEx(jsysVaultNameProp); }
    if( _vault == null)
    { _vault =  jsysDefaultVaultName; }
    query.setVaultPattern(_vault);

    //where clause;
    String swhere = null;
    if(matchesAllApps == false)
    {
      swhere = appIDWhereClause.replaceFirst("XXX",iAppID); //the newly created clause.
    }

    String w = null; //the new found where clause
    if(iInvalidOnly == true)
    {
      DateFormat df  = DateFormatUtil.getGenericDateFormat();
      GregorianCalendar gCal = new GregorianCalendar(TimeZone.getTimeZone(GMT_0_00));
      Date curDate = gCal.getTime();
      String sCurDate= df.format(curDate);
      w = whereAttClause.replaceFirst(sAtt, jsysWSValidDateAttr);
      w = w.replaceFirst(sOp, " < ");
      w = w.replaceFirst(sVal, sCurDate);
      
      if(matchesAllApps == false)
      {
        swhere = swhere.concat(sAND);
        swhere = swhere.concat(w);
      }
      else
      {
        swhere = w;
      }
    }

    // check if there was a where clause.
    if(swhere != null)
    {
      if( _monitor.isTracing(2))
      { _monitor.traceText("query where expression is :\""+swhere+"\".");}
      
      query.setWhereExpression(swhere);
    }
    
    if( _monitor.isTracing(2))
    { _monitor.traceText("execute the query");}
    
    BusinessObjectList keys = null;
    try
    {
      keys = query.evaluate(ctx);
    }
    catch(matrix.util.MatrixException e)
    {
      e.printStackTrace();
      throw new PLMKeyException("ERROR executing query. ");
    }

    if( _monitor.isTracing(2))
    { _monitor.traceText("\t got "+keys.size()+" keys. ");}    
    return keys;
  }


  /** 
   * @param ctx M1 context
   * @param iAppID appID
   * @return BusinessObjectList the expired keys for the given application ID
   * @throws PLMKeyException
   */
  private BusinessObjectList getExpiredKeys(Context ctx,String iAppID) throws PLMKeyException
  {
    if( _monitor.isTracing(1)) { _monitor.traceText("> getKeys(ctx,appID=\""+iAppID+"\")"); }    
    return getKeys(ctx,iAppID,true);
  }

  /** 
   * @param ctx Matrix Context
   * @param iAppID appID
   * @param iStartIndex index of the first key id to be returned
   * @param iEndIndex index of the last key id to be returned
   * @param iInvalidOnly if true return only not valid keys.
   * @return Hashtable
   * @throws PLMKeyException
   */
  private Hashtable getKeys(Context ctx,String iAppID,int iStartIndex, int iEndIndex, boolean iInvalidOnly) throws PLMKeyException
  {
    if( _monitor.isTracing(1)) { _monitor.traceText("> getKeys(ctx,appID=\""+iAppID+"\")"); }

    Hashtable table = null;
    BusinessObjectList bos = null;

    try
    {
      if(ctx.isConnected()==false)
      {
        ctx.connect();
      }
      
      bos = getKeys(ctx,iAppID,iInvalidOnly);

      int sz = bos.size();
      if( _monitor.isTracing(2))
      { _monitor.traceText("\t keys count="+sz);}      

      if(sz > 0 )
      {
        table = new Hashtable(sz);
        // -1 as start or end index stands for the first or the last key; the end index is included
        int last = (iEndIndex == -1 || iEndIndex >= sz) ? sz - 1 : iEndIndex;
        for(int k=(iStartIndex == -1) ? 0 : iStartIndex;k<=last;k++)
        {
          BusinessObject key = bos.getElement(k);
          table.put(key.getName(),key.getAttributes(ctx).getAttributes());
        }
      }
    }
    catch (MatrixException e)
    {
      e.printStackTrace();
      throw new PLMKeyException(e.getMessage());
    }
    return table;
  } 

  /**
   * Extracts the principal credentials from supplied key.
   * @param iKey PLM Key
   * @return Hashtable will all securityContext values:
   * <ul>
   * <li> associated userID, password and securityContext are retrieved from M1 database and instantiated
   * <li> If key is an Administration key, the appID will be "KEYADMIN"
   * <li> if key is not an admin key, the appID is the service application ID.
   * </ul> 
   * @exception PLMKeyException generic exceptions, no specifics for credential not found, data corrupted.
   */
  public Hashtable getCredentialsFromKey(String iKey,CredentialsType iType) throws PLMKeyException
  {
    if( _monitor.isTracing(1))
    { _monitor.traceText(" > getCredentialsFromKey :  key=\""+iKey+"\".");}
    
    if( iKey == null || iKey.length() == 0 )
    {
      if ( _monitor.isTracing(1))
      {_monitor.traceText("   key value is null or zero-length : EXIT");}
    }
    Hashtable dbData = getStoredData(iKey);    
    if(dbData == null)
    {
      throw new PLMKeyException("ERROR: No Stored Data for key :"+iKey);
    }    
    Hashtable result = new Hashtable();
    // retrieve key data
    String appId = (String) dbData.get(tags[0]);
    if(_monitor.isTracing(2))  { _monitor.traceText("applicationID = \""+appId+"\""); }
      
    String creds = (String) dbData.get(tags[1]);
    if(_monitor.isTracing(2))  { _monitor.traceText("creds = \""+((creds != null && creds.startsWith(xmlTag)) ? hiddenValue : creds)+"\""); }
    String secretKey = (String) dbData.get(tags[4]);
    int secretKeyType = Integer.parseInt((String) dbData.get(tags[5]));

    String outputStr = null;
    try
    {
      if(creds.startsWith(xmlTag)) //if not crypted.
      {
        if(_monitor.isTracing(2)) 
        { 
          _monitor.traceText("key : \""+iKey+"\" credentials are not crypted");
          _monitor.traceText("creds = \""+hiddenValue+"\"");          

        }        
        outputStr = creds;
      }
      else
      {
        if(_monitor.isTracing(2)) 
        { 
          _monitor.traceText("key : \""+iKey+"\" credentials are encrypted");
          _monitor.traceText("before decryption =  \""+creds+"\"");                    
        }      
        outputStr = EncodingUtils.decodeData(creds,secretKey, secretKeyType);
        if(_monitor.isTracing(2)) 
        {             
          int iStart = outputStr.indexOf(pwdTagO);
          iStart += pwdTagO.length();
          int iStop = outputStr.indexOf(pwdTagC);
          StringBuilder sb = new StringBuilder("after decryption = \"");
          sb.append(outputStr.substring(0,iStart));
          sb.append(hiddenValue);
          sb.append(outputStr.substring(iStop));
          sb.append("\"");
          _monitor.traceText(sb.toString());
        }      
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      throw new PLMKeyException("getCredentialsFromKey : Error when decoding credentials",e);
    }

    Date kCreation = (Date) dbData.get(tags[2]);
    Date kExpiration = (Date) dbData.get(tags[3]);

    //depending on conditioning: add the credentials to results.
    Utils.addTranslatedStoredContext(appId,outputStr,result,iType._type);
    
    result.put("infra:keyCreation",kCreation);
    result.put("infra:keyExpiration",kExpiration);      
    result.put("infra:appID",appId);

    if( _monitor.isTracing(1))
    { _monitor.traceText(" < exit getCredentialsFromKey(...) .");}    
    return result;
  }

  /** 
   * retrieve the key data information
   * @param iKey MX business object name.
   * @return table containing the key data (application ID, credentials, creation date, expiration date,
   * secret key and secret key type), indexed by the persistency tags.
   * @see matrix.db.BusinessObject
   * throws PLMKeyException if a M1 matrix exception occurs
   */
  private Hashtable getStoredData(String iKey) throws PLMKeyException
  {
    if( _monitor.isTracing(1))
    { _monitor.traceText("> getStoredData for  key=\""+iKey+"\".");}
    
    if( iKey == null || iKey.length() == 0 )
    {
      if ( _monitor.isTracing(1))
      {_monitor.traceText("   key value is null or zero-length : EXIT");}
    }    
    Hashtable dbData = null;
    Context ctx = null;    

    try
    {
      String host = blankString;
      if(_remoteServerURI!=null)
      {
        host = _remoteServerURI;
      }
      if( _monitor.isTracing(1))
      { _monitor.traceText("host = "+_remoteServerURI);}
      
      ctx = new Context(host);
    }
    catch (Exception e1)
    {
      e1.printStackTrace();
      throw new PLMKeyException("ERROR: creating Context:"+e1.getLocalizedMessage());
    }

    int iStep = 0;
    try
    {

      if( _monitor.isTracing(2))
      { _monitor.traceText("\t connecting to context and startTransaction.");}

      ctx.connect();
      //push the context once connected
      iStep = 1;      
      ContextUtil.pushContext(ctx);
      iStep = 2;
      ctx.start(true);

      iStep = 3;
      if( _vault ==null)
      { _vault = Sys.getEnvEx(jsysVaultNameProp); }
      if( _vault == null)
      { _vault =  jsysDefaultVaultName; }
      if( _monitor.isTracing(2)) {_monitor.traceText("filling the selectable attributes"); }      
      if(_keyDataSelectableList==null)
      {
        _keyDataSelectableList = new StringList();
        _keyDataSelectableList.add(genericDateFormat);
        _keyDataSelectableList.add("attribute[WSKey Application ID]");
        _keyDataSelectableList.add("attribute[WSKey Credentials]");  
        _keyDataSelectableList.add(genericExpirationDateAttr);
        _keyDataSelectableList.add("attribute[WSKey Value]");
        _keyDataSelectableList.add("attribute[WSKey Type]");        
      }
      if( _monitor.isTracing(2))
      {_monitor.traceText("\t creating the BO to get the values.");}
      
      BusinessObject key = new BusinessObject(jsysWSPLMKeyBOType, iKey, jsysWSTypeRev, _vault);
      String bo = key.getObjectId(ctx);
      iStep = 4;
      String oids[] = {bo};
      if( _monitor.isTracing(2))
      { _monitor.traceText("\t calling the getSelectBusinessObjectData (...,DateFormat."); }
      BusinessObjectWithSelectList lbos = BusinessObject.getSelectBusinessObjectData(ctx,oids,_keyDataSelectableList);
      iStep = 5;
      
      if( _monitor.isTracing(2)) {_monitor.traceText("\t ok : got the key data."); }
      BusinessObjectWithSelect rbo = lbos.getElement(0);
      if( _monitor.isTracing(2)) {_monitor.traceText("\t ok we got the BO with select data."); }      
      String sDate = rbo.getSelectData(genericDateFormat); //first selectable index.
      DateFormat df = DateFormatUtil.getGenericDateFormat();
      Date curDate = df.parse(sDate);
      if(_monitor.isTracing(2))
      { _monitor.traceText("\t initDate=\""+df.format(curDate)+"\"");}
      
      String appID = rbo.getSelectData((String) _keyDataSelectableList.get(1));
      String sCrypted  = rbo.getSelectData((String) _keyDataSelectableList.get(2));
      sDate = rbo.getSelectData((String) _keyDataSelectableList.get(3));
      Date endDate = df.parse(sDate);
      String sK  = rbo.getSelectData((String) _keyDataSelectableList.get(4));
      String typ = rbo.getSelectData((String) _keyDataSelectableList.get(5));

      if(_monitor.isTracing(2))
      {
        _monitor.traceText("\t ...............appID=\""+appID+"\"");
        _monitor.traceText("\t ................creds=\""+((sCrypted != null && sCrypted.startsWith(xmlTag)) ? hiddenValue : sCrypted)+"\"");        
        _monitor.traceText("\t sRevocationDate=\""+df.format(endDate)+"\"");
        _monitor.traceText("\t ....................sK=\""+hiddenValue+"\"");
        _monitor.traceText("\t keyType=\""+hiddenValue+"\"");        
      }

      ctx.commit();
      iStep = 6;
      
      if( _monitor.isTracing(2))
      { _monitor.traceText("\t storing the found attributes in the hashtable");}
      
      dbData = new Hashtable();
      dbData.put(tags[0],appID);
      dbData.put(tags[1],sCrypted);
      dbData.put(tags[2],curDate);
      dbData.put(tags[3],endDate);
      
      dbData.put(tags[4],sK);      
      dbData.put(tags[5], typ);
      ContextUtil.popContext(ctx);      
    }
    catch (MatrixException e)
    {
      if (iStep > 2)
        try
        {
          ctx.abort();
        }
        catch (MatrixException e1)
        {
          e1.printStackTrace();
        }
      if( _monitor.isTracing(2))
      { _monitor.traceText("\t exception catched :"+e.getLocalizedMessage()); }
      String message = "";
      switch (iStep)
      {
        case 0:
          message = "error when try to connect Context.";
          break;
        case 1:
          message = "error when pushing Context.";
          break;
        case 2:
          message = "error when starting transaction.";
          break;
        case 3:
          message = "error when instantiating key Business Object.";
          break;
        case 4:
          message = "error when getting Key BO Data.";
          break;
        case 5:
          message = "error when commiting transaction.";
          break;
        case 6:
          message = "error at pop context operation.";
          break;
      }
      throw new PLMKeyException(message+": "+e.getLocalizedMessage());
    }
    catch (ParseException e)
    {
      e.printStackTrace();
      try
      {
        ctx.abort();
      }
      catch (MatrixException e1)
      {
        e1.printStackTrace();
      }
    }
    finally
    {
      // the context of this lookup is popped if it was pushed and not popped yet, then disconnected
      try
      {
        if (iStep > 1 && dbData == null)
        { ContextUtil.popContext(ctx); }
        ctx.disconnect();
      }
      catch (MatrixException e1)
      {
        e1.printStackTrace();
      }
    }
    if ( _monitor.isTracing(1))
    { _monitor.traceText("< exit getStoredData.");}
    return dbData;
  }

  /**
   * returns the M1 Context associated with the Administration Key.<br>
   * If a context is already cached for the key, it is returned.<br>
   * Else the user and password are taken from the cached credentials or from the key credentials,
   * which are then cached, and a new context is created.<br>
   * The context is cached only if it has been checked successfully.
   * @param iAdminKey admin Key
   * @return admin context
   * @exception PLMKeyException throws an exception if something wrong occurs during the operation.
   */
  protected Context getContextFromAdminKey(String iAdminKey)  throws PLMKeyException
  {
    if( _monitor.isTracing(1))
    { _monitor.traceText("> getContextFromAdminKey(iAdminKey=\""+iAdminKey+"\".");}
    
    if( iAdminKey == null || iAdminKey.length() == 0 )
    {
      if ( _monitor.isTracing(1))
      {_monitor.traceText("   iAdminKey value is null or zero-length : EXIT");}
    }

    String user = null;
    String pwd = null;
    Context context  = null;
    boolean haveLogon = false;

    //see if a context already exists in Memory.
    if(_admKeyCtx!= null)
    {
      if(_admKeyCtx.containsKey(iAdminKey))
      {
        return _admKeyCtx.get(iAdminKey);
      }
    }

    //get user and pwd from cached credentials or PersistencyLayer
    if(_admKeys!= null)
    {
      if(_admKeys.containsKey(iAdminKey))
      {
        Hashtable hCreds = (Hashtable) _admKeys.get(iAdminKey);
        user = (String) hCreds.get(tags[6]);
        pwd  = (String) hCreds.get(tags[7]);
        if (user ==null || pwd==null)
        {  throw new PLMKeyException("error when getting information from adminkey:\""+iAdminKey+"\" : user or password null");}
        haveLogon = true;
      }
    }
    if(haveLogon == false)
    {
      //get user and pwd.
      Hashtable keyCreds = getCredentialsFromKey(iAdminKey,CredentialsType.AllType);
      user = (String) keyCreds.get(tags[6]);
      pwd  = (String) keyCreds.get(tags[7]);       

      if (user == null || pwd == null)
      {
        throw new PLMKeyException("Error :"+iAdminKey+" has no associated user or pwd .");
      }         
      if(_admKeys== null)
      { _admKeys = new Hashtable();}
      _admKeys.put(iAdminKey,keyCreds); //position the user and pwd in shared memory
    }
    //the context is invalid, we have to create the context.
    if( _monitor.isTracing(5))
    {  _monitor.traceText("creating a new context with admin user "); }
    
    //the hashtable to persist the Contexts has not been instantiated.
    if(_admKeyCtx == null)
    { _admKeyCtx = new Hashtable<>();}    

    try
    {      
      if(_remoteServerURI != null)
      {
        context = new Context(_remoteServerURI);
      }
      else
      {
        context = new Context(blankString);
      }
    }
    catch (MatrixException e1)
    {
      e1.printStackTrace();
      throw new PLMKeyException("Error when creating a new context ",e1);
    }

    context.setUser(user);
    context.setPassword(pwd);

    //adm Key is in the list only if it has been correctly instantiated and Connected.
    if (context.checkContext() == true)
    { 
      _admKeyCtx.put(iAdminKey, context);
    }    
    if( _monitor.isTracing(1))
    { _monitor.traceText("< exit getContextFromAdminKey.");}    
    return context;
  }


  /**
   * check that iAdminKey is a valid key having appID="KEYADMIN" <br>
   * Call checkExpirationDate. <br>
   * Store Administration keys in a shared Hashtable for following uses. <br>
   * @param iAdminKey Administration Key.
   * @exception PLMKeyException throws an exception if key is not or not valid. 
   */
  private void checkIsAdminKey(String iAdminKey)  throws PLMKeyException
  {
    if ( _monitor.isTracing(1))
    { _monitor.traceText("> checkIsAdminKey :\""+iAdminKey+"\"");}
    
    if( iAdminKey == null || iAdminKey.length() == 0 )
    {
      if ( _monitor.isTracing(1))
      {_monitor.traceText("   iAdminKey value is null or zero-length : EXIT");}
    }
    
    Hashtable htKeyCreds = null;
    String appID = null;
    String keyType = null;

    if(_admKeys == null)
    {
      _admKeys = new Hashtable();
    }
    else //only if _admKeys != null, otherwise useless.
    {
      if(_admKeys.containsKey(iAdminKey) == true)
      {
        htKeyCreds = (Hashtable) _admKeys.get(iAdminKey);
      }
    }

    if(htKeyCreds == null) //not in cache. read credentials associated in key.
    {
      if( _monitor.isTracing(2))
      {_monitor.traceText("  not in Cache :getting key credentials");}
    	
      htKeyCreds = this.getCredentialsFromKey(iAdminKey,CredentialsType.AllType);

      if( htKeyCreds !=null)
      {
        if( _monitor.isTracing(2))
        { _monitor.traceText("  putting credentials in cache");}
        
        _admKeys.put(iAdminKey,htKeyCreds); 
      }
    }
    // check existence
    if (htKeyCreds == null)
    { throw new PLMKeyException(WrongDataKeyMsg+iAdminKey); }
    // check applicationID exists
    appID = (String) htKeyCreds.get("infra:appID");
    if(appID  == null)
    {
      throw new PLMKeyException(WrongDataKeyMsg+iAdminKey);
    }

    if (appID.equals(KEYADMCSID)==false)
    { throw new PLMKeyException(ERROR_NOT_AND_ADMINISTRATION_KEY+iAdminKey); }
    
    if( _monitor.isTracing(2))
    {      
      _monitor.traceText("  check adminkey expiration date");
      _monitor.traceIndent();
    }
    
    checkExpirationDate(iAdminKey,htKeyCreds);
    
    if( _monitor.isTracing(2))
    { _monitor.traceUnindent();}
    
    if ( _monitor.isTracing(1)) { _monitor.traceText("< exit checkIsAdminKey"); }
  }

  /**
   * checks that current date is before possible expiration date of the key. if key revocation date is not instance of Date(), an exception is thrown.<br>  
   * @param iPLMKey PLM Key to be checked = name of the BC
   * @param dbData hashtable have at least a revocationDate set.
   * @throws PLMKeyExpirationException if expiration date has passed.
   */
  private void checkExpirationDate(String iPLMKey, Hashtable dbData)  throws PLMKeyExpirationException
  {
    if ( _monitor.isTracing(1)) { _monitor.traceText("> checkExpiration Date <"); }   

    if( iPLMKey == null || iPLMKey.length() == 0 )
    {
      if ( _monitor.isTracing(1))
      {_monitor.traceText("   iPLMKey value is null or zero-length : EXIT");}
    }    
    
    Object o = dbData.get("infra:keyExpiration");
    
    // throw exception for expiration no defined
    if(o == null)
    { throw new PLMKeyExpirationException(PLMKeyStatus.getErrorMessage(PLMKeyStatus.WRONGDATETYPE)+": null expiration date"); }
      
    String str = o.getClass().getName();
    
    if( _monitor.isTracing(3))
    { _monitor.traceText("credential \""+"infra:keyExpiration"+"\" value has \""+str+"\" type");}
    
    // accept only date
    if (str.equals(Date.class.getName()))
    {
      Date d = (Date) o;
      DateFormat df = DateFormatUtil.getGenericDateFormat();      
      GregorianCalendar gCal = new GregorianCalendar(TimeZone.getTimeZone(GMT_0_00));

      Date curDate = gCal.getTime();
      if( _monitor.isTracing(3))
      { _monitor.traceText("current date = \""+df.format(curDate)+"\"  and expiration Date is \""+df.format(d)+"\"");}
      
      if(curDate.after(d) == true) 
      {
        if( _monitor.isTracing(3))
        { _monitor.traceText("==> key has expired according to curDate.after method ");}
        
        throw new PLMKeyExpirationException(PLMKeyStatus.getErrorMessage(PLMKeyStatus.OBSOLETE_KEY));
      }
      
    }else
    { throw new PLMKeyExpirationException(PLMKeyStatus.getErrorMessage(PLMKeyStatus.WRONGDATETYPE)+": wrong date type"); }   
  }


 
  /**
   * Read environment variables "ODTEnoviaServer" and "ODTEnoviaRootURI"
   */
  private synchronized void initODTEnvironment()
  {
    String rootURI =  Sys.getEnv("ODTEnoviaRootURI"); //format = /rootURI
    String server = Sys.getEnv("ODTEnoviaServer"); //format = host:port
    
    if(_monitor.isTracing(1))
    {
      _monitor.traceText("initODTEnvironment method :      odtRootURI=\""+rootURI+"\".");
      _monitor.traceText("                          : odtEnoviaServer=\""+server+"\".");
    }
    
    if( rootURI == null || rootURI.length()==0 )
    { rootURI = defRootURI; }
    if(server!=null && server.length() > 0)
    {
      if(rootURI.charAt(0)!= '/')
      {
        rootURI = sep + rootURI;
      }
      _remoteServerURI = http+server+rootURI;
    }
    else
    {
      _remoteServerURI  = null;
    }    
    if( _monitor.isTracing(1))
    {  
      if(_remoteServerURI!=null)
      { _monitor.traceText(" The distant server uri to be used will be :\""+_remoteServerURI+"\""); }
      else
      { _monitor.traceText(" local M1 server context will be used"); }
    }
  }

  /**
   * Extends the expiration date of a given PLM Key. <br> 
   * @param iAdminKey Administration Key
   * @param iKey PLMKey
   * @param iExtension extension in milliseconds
   * @throws PLMKeyException
   */
  public void extendPLMKeyExpirationDate(String iAdminKey,String iKey,long iExtension) throws PLMKeyException
  {
    if ( _monitor.isTracing(1)) { _monitor.traceText("> extendPLMKeyExpirationDate (adminKey=\""+iAdminKey+"\", plmkey=\""+iKey+"\", extension=\""+iExtension+"\" ms)");}
    //check that iAdminKey is an AdministationKey, construct the context...
    Context ctx = null;
    if( _monitor.isTracing(2))
    {     
      _monitor.traceText("checking adminKey");
      _monitor.traceIndent();
    }
    checkIsAdminKey(iAdminKey);
    ctx = getContextFromAdminKey(iAdminKey);
    if(ctx.checkContext()== false)
    {throw new PLMKeyException("ERROR : check context failed. Can't continue. ");}
    extendPLMKeyExpirationDate(ctx,iKey,iExtension);
  }

  private void extendPLMKeyExpirationDate(Context ctx, String iKey, long iExtension) throws PLMKeyException
  {
    BusinessObject bo = null;
    StringList selectables = new StringList();
    selectables.add(genericDateFormat);
    selectables.add(genericExpirationDateAttr);
    int iStep = 0;
    try
    {
      if(ctx.isConnected()==false)
      {
        ctx.connect();
      }
      iStep = 1;
      bo = new BusinessObject(jsysWSPLMKeyBOType, iKey, jsysWSTypeRev, _vault);
      //below step: will check that BO exists and is OK.
      iStep = 2;
      String bo_id = bo.getObjectId(ctx);
      String[] oids = new String[1];
      oids[0] = bo_id;
      iStep = 3;
      BusinessObjectWithSelectList bosl = BusinessObject.getSelectBusinessObjectData(ctx, oids, selectables);
      BusinessObjectWithSelect bot = bosl.getElement(0);
      //creation date is selectable index 0, exp. date index 1
      String sCreation = bot.getSelectData(genericDateFormat);
      String sExpiration = bot.getSelectData(genericExpirationDateAttr);
      DateFormat df = DateFormatUtil.getGenericDateFormat();
      Date creD = df.parse( sCreation);
      Date expD = df.parse( sExpiration );
      expD.setTime(expD.getTime() + iExtension);
      String sNewExp = df.format(expD);
      //--------------------
      iStep = 4;
      ctx.start(true);
      iStep = 5;
      bo.setAttributeValue(ctx,jsysWSValidDateAttr,sNewExp);
      iStep = 6;
      ctx.commit();
      return;
    }
    catch(MatrixException e)
    {
      if( iStep > 3 )
      {
        try
        {
          ctx.abort();
        }
        catch(MatrixException e1)
        {
          e1.printStackTrace();
          throw new PLMKeyException("ERROR when aborting M1 context :\n"+e1.getLocalizedMessage(),e1);
        }
      }
      e.printStackTrace();
      throw new PLMKeyException("ERROR:\n"+e.getLocalizedMessage(),e);      
    }
    catch(ParseException e)
    {
      e.printStackTrace();
      throw new PLMKeyException("ERROR when parsing date value.\n"+e.getLocalizedMessage());
    }
  }


  public void updatePLMKeyExpirationDate(String iAdminKey,String iKey,Date iDate) throws PLMKeyException
  {
    if ( _monitor.isTracing(1)) { 
    	DateFormat df = DateFormatUtil.getGenericDateFormat();
    	_monitor.traceText("> extendPLMKeyExpirationDate (adminKey=\""+iAdminKey+"\", plmkey=\""+iKey+"\", newDate=\""+df.format(iDate)+"\")");}
    //check that iAdminKey is an AdministationKey, construct the context...
    Context ctx = null;
    if( _monitor.isTracing(2))
    {     
      _monitor.traceText("checking adminKey");
      _monitor.traceIndent();
    }
    checkIsAdminKey(iAdminKey);
    ctx = getContextFromAdminKey(iAdminKey);
    if(ctx.checkContext()== false)
    {throw new PLMKeyException("ERROR : check context failed. Can't continue. ");}
    updatePLMKeyExpirationDate(ctx,iKey,iDate);
  }
  private void updatePLMKeyExpirationDate(Context ctx, String iKey,  Date iDate) throws PLMKeyException
  {
    BusinessObject bo = null;
    StringList selectables = new StringList();
    selectables.add(genericDateFormat);
    selectables.add(genericExpirationDateAttr);
    int iStep = 0;
    try
    {
      if(ctx.isConnected()==false)
      {
        ctx.connect();
      }
      iStep = 1;
      bo = new BusinessObject(jsysWSPLMKeyBOType, iKey, jsysWSTypeRev, _vault);
      //below step: will check that BO exists and is OK.
      iStep = 2;
      String bo_id = bo.getObjectId(ctx);
      String[] oids = new String[1];
      oids[0] = bo_id;
      iStep = 3;
      BusinessObjectWithSelectList bosl = BusinessObject.getSelectBusinessObjectData(ctx, oids, selectables);
      BusinessObjectWithSelect bot = bosl.getElement(0);
      //creation date is selectable index 0, exp. date index 1
      String sCreation = bot.getSelectData(genericDateFormat);
      String sExpiration = bot.getSelectData(genericExpirationDateAttr);
      DateFormat df = DateFormatUtil.getGenericDateFormat();
      Date creD = df.parse( sCreation);
      Date expD = df.parse( sExpiration );
      //--------------------
      iStep = 4;
      ctx.start(true);
      iStep = 5;
      bo.setAttributeValue(ctx,jsysWSValidDateAttr,df.format(iDate));
      iStep = 6;
      ctx.commit();
      return;
    }
    catch(MatrixException e)
    {
      if( iStep > 3 )
      {
        try
        {
          ctx.abort();
        }
        catch(MatrixException e1)
        {
          e1.printStackTrace();
          throw new PLMKeyException("ERROR when aborting M1 context :\n"+e1.getLocalizedMessage(),e1);
        }
      }
      e.printStackTrace();
      throw new PLMKeyException("ERROR:\n"+e.getLocalizedMessage(),e);
    }
    catch(ParseException e)
    {
      e.printStackTrace();
      throw new PLMKeyException("ERROR when parsing date value.");
    }
  }

  /**
   * check that URI is in a normal url format. Does not make more than this. Does NOT combine with special validitors such as standard class java.net.URL.
   * @param iRootUri
   * @return true if OK for use false if wrong syntax.
   */
  private static boolean checkURI(String iRootUri)
  {
    if(iRootUri.length() < 12) { return false; }
    if(iRootUri.startsWith(http)==false) { return false; } //only URIs starting with http:// are accepted
    String[] parent=iRootUri.split(sep);    
    if(parent == null || parent.length != 4) { return false; }    //expected format: http://server:port/root
      //check for server and port: search for : char
    int index = parent[2].indexOf(colon);
    if(index == -1)
    {      
      return false;
    }
    return true;
  }  

}
