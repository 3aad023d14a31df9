/*
 * Keeps session-key credentials in the _keys Hashtable, which maps each session key to a small
 * Hashtable holding four entries under IPersistencyDriver.tags: application ID, context, creation
 * date and expiration date. _keys is created on the first store, and until then lookups return
 * null or zero. storeKeyCredential computes the expiration through Utils.findEndDate.
 * getCredentialsFromKey reads the entry back, rejects it once expired and turns the stored context
 * into credentials through Utils. Admin-gated stores first pass checkAdminKey, which accepts the
 * odtkey constant or a stored, unexpired key whose application ID is KEYADMIN.
 */
package com.calnera.infra.ws.keymgt.psty;

import com.calnera.infra.ws.keymgt.def.CredentialsType;
import com.calnera.infra.ws.keymgt.def.Utils;
import com.calnera.infra.ws.keymgt.exceptions.KeyValidityException;
import com.calnera.infra.ws.keymgt.exceptions.PLMKeyException;
import com.calnera.infra.ws.keymgt.itf.IPersistencyDriver;
import com.calnera.infra.ws.keymgt.itf.PLMKeyStatus;

import java.io.OutputStream;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class InMemoryDriver implements IPersistencyDriver
{


  /**
   * Shared by every method and null until storeKeyCredential creates it, so each reader checks it
   * for null first.
   */
  Hashtable _keys = null;
  private static final String odtkey = "PLACEHOLDER_ODT_KEY";

  public Hashtable getStoredData(String sessionkey)
  {
    // The odtkey constant yields a fresh empty table rather than a stored entry, so
    // getCredentialsFromKey rejects it as having no stored data.
    if (sessionkey.equals(odtkey))
    {
      return new Hashtable();
    }
    if (_keys == null)
      return null;
    if (!_keys.containsKey(sessionkey))
      return null;
    return (Hashtable)_keys.get(sessionkey);
  }

  public int getKeysCount(String keymgtKey, boolean invalidOnly)
  {
    // Counts every stored key: neither argument changes the result.
    return _keys==null?0:_keys.size();
  }

  public int storeKeyCredentials(String adminKey, String keyId, String appID, String context) throws PLMKeyException
  {
    if (checkAdminKey(adminKey) != 0)
      throw new PLMKeyException("ERROR ADMIN KEY :");
    return storeKeyCredential(keyId, appID, context);
  }

  // returns 0 when the admin key is accepted, otherwise a non-zero error code
  private int checkAdminKey(String adminKey)
  {
    // A null adminKey throws NullPointerException here, before any lookup.
    if (adminKey.equals(odtkey))
      return 0;
    // The codes tell the failing check apart: 1 when nothing is stored yet, 2 for an unknown key,
    // 3 for an application ID other than KEYADMIN, 4 once expired.
    if (_keys == null)
      return 1;
    if (!_keys.containsKey(adminKey))
      return 2;
    Hashtable keydata = getStoredData(adminKey);
    if (!"KEYADMIN".equals(keydata.get(IPersistencyDriver.tags[0])))
      return 3;
    // Date.after is strict, so a key whose expiration equals the current instant still passes.
    if (Calendar.getInstance().getTime().after((Date)keydata.get(IPersistencyDriver.tags[3])))
      return 4;
    return 0;
  }

  public int storeKeyCredential(String sessionkey, String  applicationID, String context) throws PLMKeyException {
    // A session key already present is rejected before _keys is touched, so existing credentials
    // are never overwritten.
    if (_keys!=null && _keys.containsKey(sessionkey)) {
      throw new KeyValidityException(PLMKeyStatus.getErrorMessage(PLMKeyStatus.INVALID_KEY));
    }
    if (_keys==null)
      _keys = new Hashtable();

    // Creation time is read once and passed to findEndDate, so the expiration is computed from
    // exactly the stored creation date.
    Date keyCreation = Calendar.getInstance().getTime();
    try {
      Date keyExpiration = Utils.findEndDate(applicationID, keyCreation, context);
      Hashtable keydata = new Hashtable(3);
      // Hashtable rejects null values, so a null applicationID, context or end date throws
      // NullPointerException and nothing is stored for this key.
      keydata.put(IPersistencyDriver.tags[0],applicationID);
      keydata.put(IPersistencyDriver.tags[1],context);
      keydata.put(IPersistencyDriver.tags[2],keyCreation);
      keydata.put(IPersistencyDriver.tags[3],keyExpiration);
      _keys.put(sessionkey,keydata);
      // Returns the total key count after insertion; storing a third distinct key into an empty
      // driver returns 3.
      return _keys.size();
    } catch (ParseException e) {
      e.printStackTrace();
      // The put comes after findEndDate, so on a ParseException nothing is stored, although _keys
      // may already have been created empty.
      throw new PLMKeyException("ERROR when trying to find EndDate",e);
    }
  }

  public void dumpStoredKeys(OutputStream os)
  {
  }

  public void dumpKeyData(OutputStream os)
  {
  }

  public int getKeysCount(String keymgtKey,String appID, boolean invalidOnly)
  {
    int appCount = 0;
    if (_keys == null)
      return appCount;
    // Every stored entry is scanned. Stored application IDs are non-null because Hashtable refuses
    // null values, so the equals call cannot fail on a stored entry.
    for(Iterator it = _keys.values().iterator(); it.hasNext();) {
      Hashtable htValues = (Hashtable)it.next();
      if (((String)htValues.get(IPersistencyDriver.tags[0])).equals(appID))
        appCount++;
    }
    return appCount;
  }

  public int cleanInvalidKeys(String keymgtKey)
  {
    return 0;
  }

  public int removeKeys(String keymgtKey, List sessionKeys) throws PLMKeyException
  {
    String key = null; 
    // Keys are removed one at a time, so a null entry met mid-list throws after the earlier keys
    // are already gone. Unknown keys are skipped, and keymgtKey is not consulted.
    for (Iterator it=sessionKeys.iterator();it.hasNext();) {
      key = (String)it.next();
      if (key==null)
        throw new PLMKeyException("found null sessionKey in input parameters");
      if (_keys != null && _keys.containsKey(key))
        _keys.remove(key);
    }
    return 0;
  }

  public Hashtable getCredentialsFromKey(String sessionkey, CredentialsType type) throws
      PLMKeyException {
    // first try to get the stored Hashtable with data 
    Hashtable keydatas = getStoredData(sessionkey);
    // Also reached for odtkey, whose table is empty.
    if (keydatas == null || keydatas.isEmpty())
      throw new PLMKeyException("ERROR: No Stored Data for key :" + sessionkey);

    // get the credentials in a hashtable
    Hashtable credentials = new Hashtable();
    // get values inside the hashtable
    String applicationID = (String)keydatas.get(IPersistencyDriver.tags[0]);
    String context = (String)keydatas.get(IPersistencyDriver.tags[1]);
    Date keyCreationDate = (Date)keydatas.get(IPersistencyDriver.tags[2]);
    Date keyExpirationDate = (Date)keydatas.get(IPersistencyDriver.tags[3]);
    // now check if not expired
    Date currentDate = Calendar.getInstance().getTime();
    // The same strict comparison as checkAdminKey: expired only once the current time is past the
    // stored expiration.
    if (currentDate.after(keyExpirationDate))
      throw new PLMKeyException(PLMKeyStatus.getErrorMessage(PLMKeyStatus.OBSOLETE_KEY));
    // translate the Stored Context into Credentials
    Utils.addTranslatedStoredContext(applicationID,context,credentials,type._type);
    
    // also add the key dates and the application ID to the credentials
    credentials.put("infra:keyCreation",keyCreationDate.toString());
    // Dates go in as Date.toString text. These puts come after the translation, so they replace
    // any same-named entry it added.
    credentials.put("infra:keyExpiration",keyExpirationDate.toString());
    credentials.put("infra:appID",applicationID);

    return credentials;
  }

  public int cleanInvalidKeys(String keymgtKey, String appID) throws
      PLMKeyException {
    return 0;
  }

  public void checkPLMKey(String sessionkey) throws PLMKeyException {

  }

  public void storeKeyCredentials(String keymgtKey, String appID, String sessionkey, String appid, String context) throws PLMKeyException
  {
    // Only appid is stored; the appID parameter is not read.
    System.out.println("call to the storeKeyCredentials methods which is specific to ADMIN KEY creation");
    if (checkAdminKey(keymgtKey) != 0)
      throw new PLMKeyException("ERROR ADMIN KEY :");

    this.storeKeyCredential(sessionkey,appid,context);
  }

  public Collection getAppIDs(String keymgtKey) throws PLMKeyException
  {
    throw new PLMKeyException("STILL NOT IMPLEMENTED METHOD : getAppIDs in InMemoryDriver");
  }

  public Hashtable getKeys(String adminKey, int start, int end)
  {
    return null;  
  }

  public Hashtable getKeys(String keymgtKey, int start, int end, boolean invalidOnly)
  {
    return null;  
  }

  public List getKeysName(String adminKey, int start, int end, boolean invalidOnly) throws PLMKeyException
  {
    return null;
  }

  public int getAdminKeyStatus(String adminKey) throws PLMKeyException
  {
    return 0;
  }

  public void extendPLMKeyExpirationDate(String adminKey, String sessionkey, long minuts) throws PLMKeyException
  {
  }

  public void updatePLMKeyExpirationDate(String adminKey,String sessionkey, Date date) throws PLMKeyException
  {
  }

  public Hashtable getKeys(String keymgtKey, String appID, int start,int end, boolean invalidOnly) throws PLMKeyException
  {
    return null;
  }

  public String getServerURI() throws PLMKeyException
  {
    return null;
  }


}
