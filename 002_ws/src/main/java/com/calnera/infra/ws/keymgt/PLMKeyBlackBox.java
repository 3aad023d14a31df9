/*
 * Maps keys to stored credential sets: it issues a key by storing credentials through a
 * persistency driver, reads credentials back through a per-instance cache, and revokes keys. One
 * shared instance serves the default driver, and one instance exists per server URI, each with its
 * own driver and caches. A read runs getCredentialsFromPLMKey, then the driver's checkPLMKey, then
 * getCredentialsFromPLMKeyAdmin. That last method serves _cachedIds or loads from the driver, and
 * also caches the definition named by the "infra:appID" entry. getCredentialDef reads only that
 * definition cache, so the same key must have been read first.
 */
package com.calnera.infra.ws.keymgt;

import com.calnera.infra.ws.keymgt.def.CSDef;
import com.calnera.infra.ws.keymgt.def.CSMetadata;
import com.calnera.infra.ws.keymgt.def.CredentialDef;
import com.calnera.infra.ws.keymgt.def.CredentialsType;
import com.calnera.infra.ws.keymgt.exceptions.InvalidCredentialSetException;
import com.calnera.infra.ws.keymgt.exceptions.PLMKeyException;
import com.calnera.infra.ws.keymgt.itf.IPLMKeyBlackBox;
import com.calnera.infra.ws.keymgt.itf.IPersistencyDriver;
import com.calnera.infra.ws.keymgt.utils.AdminKeyUtils;
import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;
import com.calnera.jsystem.util.UUID;
import com.calnera.jsystem.ws.ErrorType;
import com.calnera.jsystem.ws.IXmlFault;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public final class PLMKeyBlackBox implements IPLMKeyBlackBox {
	public static final String TRACE = "SKBlackBox";
	/**
	 * Prefix of every message thrown by checkAdminKey.
	 */
	public static final String err = "ERROR CHECKING ADMIN KEY :";
	private static CATIMonitor _monitor = CATMonitorManager.get(TRACE);
	/**
	 * Prepended to every generated key, so each key starts with this character.
	 */
	private static final char _charVersion = '0';
	/**
	 * The "infra:appID" value that checkAdminKey requires on an admin key's credentials.
	 */
	private static final String KEYADMCSID = "KEYADMIN";
	private static PLMKeyBlackBox _bbSingleton = null;
	/**
	 * Server URI to instance, created on the first URI request; each URI always gets the same
	 * instance.
	 */
	private static Hashtable _remoteBBs = null;
	/**
	 * Key to the credential Hashtable returned by the driver. An entry is added on the first read
	 * of a key and removed in this class only by revokePLMKeys.
	 */
	private Hashtable _cachedIds;
	/**
	 * Key to the CSDef of that key's "infra:appID". An entry is present only when the metadata
	 * lookup succeeded during a load.
	 */
	private Hashtable _cachedDefs;
	private IPersistencyDriver _pstyDrvr;

	/**
	 * Synchronized so concurrent callers share one instance. If the constructor throws, the field
	 * stays null and the next call tries again.
	 */
	public synchronized static PLMKeyBlackBox getInstance() throws PLMKeyException {
		if (_bbSingleton == null)
			_bbSingleton = new PLMKeyBlackBox();
		return _bbSingleton;
	}
	
	/**
	 * A URI whose construction failed gets no map entry, so a later call with that URI retries.
	 */
	public synchronized static PLMKeyBlackBox getInstance(String serverURI) throws PLMKeyException {
		if(null == _remoteBBs)
			_remoteBBs = new Hashtable();
		PLMKeyBlackBox bb = (PLMKeyBlackBox) _remoteBBs.get(serverURI);
		if(null != bb)
			return bb;
		bb =  new PLMKeyBlackBox(serverURI);
		_remoteBBs.put(serverURI, bb);
		return bb;			
		
	}
	
	private PLMKeyBlackBox() throws PLMKeyException {
		if (_monitor.isTracing(2))
			_monitor.traceText("Instantiating the PLMBlackbox");
		// Returns the process-wide default driver, so every default-driver instance writes to the
		// same store.
		_pstyDrvr = PersistencyDriverFactory.getProviderInstance();
		initSchemas();
		_cachedIds = new Hashtable();
		_cachedDefs = new Hashtable();
	}	
	
	private PLMKeyBlackBox(String serverURI) throws PLMKeyException {
		if (_monitor.isTracing(2))
			_monitor.traceText("Instantiating the PLMBlackbox with server URI \"" + serverURI + "\"");
		_pstyDrvr = PersistencyDriverFactory.getProviderInstance(serverURI);
		initSchemas();
		_cachedIds = new Hashtable();
		_cachedDefs = new Hashtable();
	}

	private void initSchemas() {
	}
	
	public String getServerURI() throws PLMKeyException
	{
		return (_pstyDrvr == null) ? null:_pstyDrvr.getServerURI();	
	}

	/**
	 * On a cache hit the option argument is not used: later calls get the same table object loaded
	 * by the first call, whatever option they pass. Changing the returned table therefore changes
	 * what later readers see.
	 */
	protected Hashtable getCredentialsFromPLMKeyAdmin(String key, CredentialsType option) throws PLMKeyException {
     	_monitor.traceText("getCredentialsFromPLMKeyAdmin method :");
		if (_cachedIds.containsKey(key)) {
     		if(_monitor.isTracing(2)) {
     			try{
     			SimpleDateFormat formatter = new SimpleDateFormat();
     			_monitor.traceText("ikey \"" + key + "\" already in the cache. Associated credentials are :");
     			Hashtable tmpHT = (Hashtable) _cachedIds.get(key);
     			for (Enumeration e=tmpHT.keys();e.hasMoreElements();) {
     				String currentCredential = (String) e.nextElement();
     				Object currentCredValue = tmpHT.get(currentCredential);
     				// These two entries hold Date objects and all others hold Strings. A wrong
     				// cast inside this try only cuts the trace short.
     				if (currentCredential.equals("infra:keyCreation") || currentCredential.equals("infra:keyExpiration")){
     					_monitor.traceText("current credential :\"" + currentCredential + "\" should be a date.check it.");
     					_monitor.traceText("\t \"" + currentCredential + "\" = \"" + formatter.format((Date) currentCredValue) + "\"");
     					
     				}
     				else
     					_monitor.traceText("\t \"" + currentCredential + "\" = \"" + (String) currentCredValue + "\"");
     			}
     			}
     			catch (Exception e) {System.out.println("Error in tracing current credential value");}
     		}
			return (Hashtable) _cachedIds.get(key);
     	}
		
		// Checked after the cache, so keys already cached are still served without a driver.
		if (_pstyDrvr == null) {
			throw new PLMKeyException("PersistencyProvider not found");
		}

		if (_monitor.isTracing(1))
			_monitor.traceText("searching \"" + key + "\" in the database");
		Hashtable htReturn = _pstyDrvr.getCredentialsFromKey(key, option);
		// Cached before the definition lookup, so the credentials stay cached even if that lookup
		// fails.
		_cachedIds.put(key, htReturn);

		if (_monitor.isTracing(2)) {
			_monitor.traceText("put \"" + key + "\" in the cache. Associated credentials are :");

			SimpleDateFormat formatter = new SimpleDateFormat();	// To format Date value - for trace purpose only
			String thisCredKey = "";
			String thisCredValue = "";
			for (Enumeration e=htReturn.keys();e.hasMoreElements();) {
				 thisCredKey = (String) e.nextElement();
				 Object Obj= htReturn.get(thisCredKey);
				 if (thisCredKey.equals("infra:keyCreation") || thisCredKey.equals("infra:keyExpiration")) {
					 Date dateCreated = (Date) Obj;
					 thisCredValue = formatter.format(dateCreated);
					 _monitor.traceText("\t \"" + thisCredKey + "\" = \"" + thisCredValue);
				 }
				 else {
					 thisCredValue  = (String) Obj;
					 _monitor.traceText("\t \"" + thisCredKey + "\" = \"" + thisCredValue);

				 }					
			}
		}

		if (_cachedDefs == null) {
			_cachedDefs = new Hashtable();
		}
		CSDef def = null;
		try {
			// Any metadata failure is printed and swallowed. def then stays null and nothing goes
			// into _cachedDefs for this key.
			def = CSMetadata.getInstance().getDefinition((String) htReturn.get("infra:appID"));
		}
		catch(Exception E) {E.printStackTrace();}
		if (_monitor.isTracing(1))
			_monitor.traceText("put the CredentialSet definition in the cache");
		if(def != null)
			_cachedDefs.put(key, def);
		
		return htReturn;
	}

	/**
	 * checkPLMKey runs before the cache lookup, so every call asks the driver to validate the key,
	 * even for cached keys. Invalid keys are reported by an exception.
	 */
	public Hashtable getCredentialsFromPLMKey(String key, CredentialsType option) throws PLMKeyException {
		if (_monitor.isTracing(1))
			_monitor.traceText(" ---> getCredentialsFromPLMKey");
		checkPLMKey(key);
		return getCredentialsFromPLMKeyAdmin(key, option);
	}
	
	/**
	 * Rejects an id that is not a known context, then stores the credentials under a fresh key
	 * owned by owner and returns that key.
	 */
	public synchronized String generatePLMKey(String owner, String id, String credentials) throws Exception {
		checkInputCredentials(id, credentials);
		if (_pstyDrvr == null)
			throw new Exception("Error the persistency provider instance is null"); 
		String newKey = generateIDForKey();
		_pstyDrvr.storeKeyCredentials(owner, newKey, id, credentials);
		return newKey;
	}

	/**
	 * When the context and csId form an admin-key context, key becomes the owner and id the
	 * reference of the four-argument overload. Otherwise context is the owner. Any failure,
	 * including building the CredentialSet, becomes a SERVER fault with code 10001 and the cause's
	 * message.
	 */
	public String generatePLMKey(String context, String key, String id, String csId, String credentials) throws ErrorType {
		String returnString = null;
		try {
			CredentialSet crds = new CredentialSet(key, id, csId, credentials);
			if (AdminKeyUtils.isAdminKeyContext(context, csId)) {
				returnString = generatePLMKey(key, id, crds.getID(), crds.getXMLCredentials());}
			else {
				returnString = generatePLMKey(context, crds.getID(), crds.getXMLCredentials());
			}
		}
		catch(Exception e) { throw new ErrorType(IXmlFault.SoapCode.SERVER, 10001, e.getMessage());}

		return returnString;
	}
	
	/**
	 * A failure to load CSMetadata is reported the same way as an unknown id.
	 */
	private void checkInputCredentials(String id, String credentials) throws InvalidCredentialSetException {
		CSMetadata m = null; 
		try {
			m = CSMetadata.getInstance();
		}
		catch(Exception E) { E.printStackTrace(); throw new InvalidCredentialSetException("the credential set ID: \"" + id + "\" is unknown");}
		if (!m.isValidContext(id))
			throw new InvalidCredentialSetException("the credential set ID: \"" + id + "\" is unknown");
		
		//TODO check XMLCredentials
	}
	
	
	/**
	 * The driver removes the keys first, then each revoked entry is dropped from both caches. If
	 * the driver throws, the caches keep the entries. The return value is always 0.
	 */
	public synchronized int revokePLMKeys(String referenceKey, List revokeKeys)	throws PLMKeyException {
		if (_pstyDrvr == null)
			throw new PLMKeyException("Error the persistency provider instance is null"); 
		_pstyDrvr.removeKeys(referenceKey, revokeKeys);	
		for (Iterator it = revokeKeys.iterator(); it.hasNext();) {
			Object revoked = it.next();
			_cachedIds.remove(revoked);
			_cachedDefs.remove(revoked);
		}
		return 0;
		
	}

	private synchronized String generateIDForKey() {
		// Example: a hex UUID string "abc…" yields "0abc…".
		return _charVersion + UUID.getNewUUIDHEXString();
	}
	


	/**
	 * Searches credential groups 0 to 3 of the cached definition in order. The first credential
	 * whose name matches is returned, and null is returned when none does.
	 */
	public CredentialDef getCredentialDef(String reference, String credentialName) {
	   	CSDef def	 = (CSDef) _cachedDefs.get(reference);
    	CredentialDef result = null;
    	for(int i=0;i<4;i++){
    		List l = def.getCredentials(i);
    		Iterator ite = l.iterator();
    		while(ite.hasNext()){
    			CredentialDef csdef= (CredentialDef) ite.next();
    			if (credentialName.equals(csdef.getName()))
    				return csdef;
    		}
    	}
    	return null;
	}


	/**
	 * Same steps as the three-argument overload, but the reference is also handed to the driver.
	 */
	public String generatePLMKey(String owner, String reference, String id, String credentials) throws PLMKeyException {
		checkInputCredentials(id, credentials);
		if (_pstyDrvr == null)
			throw new PLMKeyException("Error the persistency provider instance is null"); 
		String newKey = generateIDForKey();
		_pstyDrvr.storeKeyCredentials(owner, reference, newKey, id, credentials);
		return newKey;
	}
	
	
    /**
     * Passes the admin key straight to the driver without checkAdminKey.
     */
    public Collection getApplicationIDs(String adminkey) throws PLMKeyException 
    {
    	return _pstyDrvr.getAppIDs(adminkey);
    }
	
    /**
     * Uses the full read path (driver validation plus cache), so an invalid key fails before the
     * appID test. The method returns true or throws; it never returns false.
     */
    public boolean checkAdminKey(String adminKey) throws PLMKeyException {
    	Hashtable htADM = getCredentialsFromPLMKey(adminKey, CredentialsType.AllType);
    	
	    String appID = (String) htADM.get("infra:appID");
    	if (appID == null)
    		throw new PLMKeyException(err+" Application ID null");
    	if (!appID.equals(KEYADMCSID))
    		throw new PLMKeyException(err+" wrong Application ID");
		CSDef def = null;
		try {
			def = CSMetadata.getInstance().getDefinition(appID);
		}
		catch(Exception E) {throw new PLMKeyException(err,E);}
		if(def == null)
			throw new PLMKeyException(err);
    	
    	return true;
    }
	
	public List getKeysCounts(String referenceKey) throws PLMKeyException {
		checkAdminKey(referenceKey);
		
		// false counts all keys and true counts expired ones. For example, 10 and 3 give the list
		// [10, 3, 7], the last being the keys still live.
		int allKeys = _pstyDrvr.getKeysCount(referenceKey, false);
		int expiredKeys = _pstyDrvr.getKeysCount(referenceKey, true);
		List l = new ArrayList();
		l.add(new Integer(allKeys));
		l.add(new Integer(expiredKeys));
		l.add(new Integer(allKeys-expiredKeys));
		return l;
	}
	
	public int getKeysCountsFromFilter(String referenceKey, QueryFilter filter) throws PLMKeyException {
		throw new PLMKeyException("NOT IMPLEMENTED METHOD");
	}
	
	public Hashtable getExpiredKeys(String referenceKey, int start, int end) throws PLMKeyException {
		// true selects expired keys, as in getKeysCounts; start and end are passed to the driver
		// unchanged.
		return _pstyDrvr.getKeys(referenceKey, start, end, true);
	}
	
	public int deleteExpiredKeys(String referenceKey, List keys) throws PLMKeyException {
		throw new PLMKeyException("NOT IMPLEMENTED METHOD");
	}
	
	public List getKeys(String referenceKey, int start, int end) throws PLMKeyException {
		// Same call pattern as getExpiredKeys but with the flag false and returning key names.
		return _pstyDrvr.getKeysName(referenceKey, start, end, false);
	}
	
	public List getKeysFromFilter(String referenceKey, QueryFilter filter, int start, int end) throws PLMKeyException {
		throw new PLMKeyException("NOT IMPLEMENTED METHOD");
	}
	
	public int getAdminKeyStatus(String adminKey) throws PLMKeyException
	{
		return _pstyDrvr.getAdminKeyStatus(adminKey);
	}

	public void checkPLMKey(String key) throws PLMKeyException {
		_pstyDrvr.checkPLMKey(key);
	}
	
	/**
	 * Calls the cached loader directly, so unlike getCredentialsFromPLMKey no driver validation
	 * runs. The appID goes to setAppID, and every other entry becomes a String credential.
	 */
	public KeyCredentialSet getCredentialsFromKeyAsString(String key) throws PLMKeyException {
		Hashtable ht = getCredentialsFromPLMKeyAdmin(key, CredentialsType.AllType);
		KeyCredentialSet result = new KeyCredentialSet();
		result.setReferenceKey(key);
		String sValue = null;
		for (Enumeration e=ht.keys();e.hasMoreElements();) {
			String sKey = (String) e.nextElement();
			Object val = ht.get(sKey);
			if(sKey.equals("infra:appID"))
				result.setAppID((String) val);
			else {
				if(val instanceof String)
					sValue = (String) val;
				else if (sKey.equals("infra:keyCreation"))
					sValue = ((Date)val).toString();
				else if (sKey.equals("infra:keyExpiration")) {
					Date expirationDate = (Date) val;
					sValue = expirationDate.toString();

					// The key status tells whether the credential set is valid or has expired.
					Date now = new Date();
					String keyStatus;
					// before is strict, so an expiration equal to the current instant counts as
					// VALID. Any earlier time gives EXPIRED.
					if (expirationDate.before(now))
						keyStatus = "EXPIRED";
					else 
						keyStatus = "VALID";
					result.setStatus(keyStatus);
				}
				result.addCredential(sKey, sValue);
			}
		}
		
		return result;
	}
}
