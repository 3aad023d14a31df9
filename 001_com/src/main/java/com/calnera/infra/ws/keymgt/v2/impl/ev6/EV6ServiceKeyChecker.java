/*
 * Resolves a Matrix Context for a web-service request that presents a V6LOGIN credential set. It
 * reuses the context already held in the HTTP session, or builds a new one from the decoded
 * authentication credentials. getContextFromCredentialSet drives the flow: it returns at once when
 * the caller is already logged in or a new context carries a user. Otherwise it calls
 * checkContextWithWSCredentials to reconcile the set with the context's credentials, then sets
 * user and password, checks the context and connects it. Tracing goes through one static monitor
 * shared by all instances, and the per-instance lists same, diff and inputOnly are filled only by
 * processCredentials.
 */
package com.calnera.infra.ws.keymgt.v2.impl.ev6;

import com.calnera.infra.ws.keymgt.Credential;
import com.calnera.infra.ws.keymgt.utils.B64Utils;
import com.calnera.infra.ws.keymgt.v2.CredentialSet;
import com.calnera.infra.ws.keymgt.v2.ServiceKey;
import com.calnera.infra.ws.keymgt.v2.exceptions.ServiceKeyException;
import com.calnera.infra.ws.keymgt.v2.itf.IServiceKeyChecker;
import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;
import com.calnera.jsystem.util.Base64Utils;
import com.calnera.servlet.Framework;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import matrix.db.Context;
import matrix.util.MatrixException;

public class EV6ServiceKeyChecker implements IServiceKeyChecker {

	private static final String sCOOKIE = "Cookie";
	private static final String V6LOGIN = "V6LOGIN";
	private static final String OnlineInstance = "OnlineInstance";

	/**
	 * Shared by every instance; level 2 gates flow tracing and level 3 gates per-credential
	 * messages, though several calls trace without any level check.
	 */
	private static CATIMonitor _monitor = CATMonitorManager.get("V2ServiceKey");

	/**
	 * Result buckets for processCredentials, created lazily on first use and never reset, so
	 * entries accumulate across calls on the same instance.
	 */
	private List<Credential> 	ctxOnly   	= null ;
	private List<Credential> 	same 		= null ;
	private List<Credential> 	diff 		= null ;
	private List<Credential> 	inputOnly 	= null ;

	/**
	 * Passed to ServletUtil.getNewContext when a new context is built; it stays the empty string
	 * when the no-argument constructor is used.
	 */
	private String				_remoteServerURI	= "";

	/**
	 * Message templates with %1 (credential name), %2 (input value) and %3 (context value)
	 * placeholders, reassigned at the start of each checkContextWithWSCredentials call.
	 */
	private String	 _addFMT;
	private String   _badFMT;
	private String   _sameFMT;

	/**
	 * Define a V6 Service Key Checker.
	 * @param iRemoteServerURL
	 */
	public EV6ServiceKeyChecker(String iRemoteServerURL)
	{
		_remoteServerURI = iRemoteServerURL;
	}

	public EV6ServiceKeyChecker()	{
	}

	@Override
	public Context getContextFromCredentialSet(  CredentialSet iCredentialSet ) throws ServiceKeyException
	{
		Context 	ctx 		= null                ;
		boolean		bLogged  	= false		          ;
		boolean		hasUserPwd	= false               ;
		boolean		clearctx    = false               ;

		if (_monitor.isTracing(2))
			_monitor.traceText("> getContextFromCredentialSet." );
		// First retrieve the request from argument
		HttpServletRequest request 	= (HttpServletRequest) iCredentialSet.getRequest();
		// A missing request is fatal, since the login state, the session context and the cookie
		// header all come from it.
		if (request == null)	{
			if (_monitor.isTracing(2))
				_monitor.traceText("SK_03_01: INTERNAL REQUEST NOT FOUND.");
			throw new ServiceKeyException("SK_03_01: INTERNAL REQUEST NOT FOUND.");
		}
		else
			bLogged = Framework.isLoggedIn(request);

		if (_monitor.isTracing(2))
		{
			String strb="";
			if (bLogged)
				strb="YES";
			else
				strb="NO";
			_monitor.traceText("\t> IsLoggedIn =\"" + strb + "\"");
		}

		String 	stocookie = null ;

		// Context already attached to the session, if any
		ctx=Framework.getMainContext(request.getSession());

		// Only the V6LOGIN set is handled; any other ID falls through to the wrong-ID exception at
		// the end of the method.
		String iCredsetID = iCredentialSet.getID();
		if (iCredsetID.equals(V6LOGIN))	{

			// Decoded authentication credentials
			HashMap	hMap = new HashMap();
			// Names map to plain values: encoded values are Base64-decoded, credentials with a
			// null value are left out, and a later duplicate name overwrites an earlier one.
			// clearctx becomes true as soon as the list holds any credential, even one with a null
			// value, and later makes the context drop its stored credentials.
			List lCreds = iCredentialSet.getAuthenticationCredentials();
			Credential cred 		= null;
			String 		key  		= null;
			String 		value 		= null;
			if (lCreds != null) {
				for (ListIterator li = lCreds.listIterator(); li.hasNext();){
					cred 	= (Credential) li.next();
					key		= cred.getName();
					value	= cred.getValue();
					if (value != null){
						if (cred.isEncoded())
							value = new String (B64Utils.decode(value));
						hMap .put(key,value);
					}
					if (! clearctx) clearctx = true;
				}
			}
			// A context found in the session is kept as is; a new one is built only when the
			// session has none, and only if authentication credentials were supplied.
			if (ctx == null) {
				if (_monitor.isTracing(2))
					_monitor.traceText("\t No context available .Create one from authentication credentials." );
				// No context in session, neither in arguments
				// Create one using authentication credentials from CredentialSet
				// Add to session & continue...
				if (lCreds != null) {

					_monitor.traceText(">call Customized ServletUtil.getNewContext with authentication creds from credentialSet. ");

					try {
						// hMap carries the decoded name/value pairs, such as user and password,
						// into the new context.
						ctx = ServletUtil.getNewContext(request,hMap, _remoteServerURI,true);
					} catch (MatrixException e3) {
						e3.printStackTrace();
						String errmsg = "SK_00_03: CREATING NEW CONTEXT ERROR.";
						throw new ServiceKeyException(errmsg,e3);
					}
					if (ctx == null) {
						throw new ServiceKeyException("SK_00_03: CREATING NEW CONTEXT ERROR.");
					}
					// A non-empty user on the new context counts as authenticated, so the early
					// return below skips the reconcile, check and connect steps.
					String stctxUser = ctx.getUser();
					if (stctxUser != null && stctxUser.length()> 0){
						hasUserPwd = true;
					}

					_monitor.traceText(">after ServletUtil.getNewContext ");
					_monitor.traceText("\t Ctx USER is : " + ctx.getUser());

					_monitor.traceText(">calling the Framework.setContext(session,ctx");

					try {
						// Failure here, like failure to create the context, ends in a
						// ServiceKeyException that keeps the MatrixException as its cause.
						Framework.setContext(request.getSession(), ctx);
					} catch (MatrixException e1) {
						e1.printStackTrace();
						String errmsg = "SK_00_04: SETTING NEW CONTEXT ERROR.";
						throw new ServiceKeyException(errmsg,e1);
					}
				}

				// The raw Cookie header is stored as custom data under requestCookie only on a
				// newly created context; an existing session context does not receive it.
				stocookie = request.getHeader(sCOOKIE);
				if (stocookie != null) {
					try {
						ctx.setCustomData("requestCookie", stocookie);
					} catch (MatrixException e) {
						e.printStackTrace();
						String errmsg = "SK_00_07: SETTING COOKIE ERROR.";
						throw new ServiceKeyException(errmsg,e);
					}
				}
			}
			else
			{
				if (_monitor.isTracing(2))	{
					_monitor.traceText("\tA current context exists.");
				}
			}

			// Here we have two options
			// 1  : as it is not excluded we test the user and password
			// 2:   As we are recreating the context we will fill these item with credentials
			// So we will not need to test the current state, we just need to set the context with
			// the current information that cames from the credential user and password

			// if the context is loggedIn there is nothing else to do trying to set the credentials.
			if ((bLogged || hasUserPwd )){
				// Reached when the request is already logged in or the new context carries a user;
				// the context is returned without being checked or connected here.
				_monitor.traceText(">Nothing Else to do. Exit with ok context.");
				if (_monitor.isTracing(2))	{
					_monitor.traceText ("current logged user is :\"" + ctx.getUser() + "\"");
				}
				return ctx;
			}

			// test credential coherency with current set
			if (_monitor.isTracing(2))	{
				_monitor.traceText("boolean null : hasCreated Context=true or bLogged=false.  ");
				_monitor.traceText(">Call checkContextWithWSCredentials ctx, iCredSet,true");
				_monitor.traceIndent();
			}

			if (_monitor.isTracing(2)) {
				_monitor.traceText("user is null or empty , we are in internal authentication mode, we will set user from credential input");

			}

			// With fillSession true, authentication credentials missing from the context are
			// added, and the merged map is written to the context's session. A conflicting value
			// throws SK_01_01 before any user is set.
			checkContextWithWSCredentials( ctx, iCredentialSet,true);

			if (_monitor.isTracing(2))	{
				_monitor.traceUnindent();
				_monitor.traceText("> getting credentials from the context.");
			}

			_monitor.traceText("getting user/pwd from context credential set.");
			// User and password are read from the decoded input map, not from the context; without
			// a user credential the login cannot proceed.
			String user = (String) hMap.get("user");
			String pwd = (String) hMap.get("password");
			_monitor.traceText("\t>CredentialSet user=" + user);
			_monitor.traceText("\t>CredentialSet pwd=" + user);
			_monitor.traceText("setting user and pwd into context.");

			if (user == null) {
				throw new ServiceKeyException("Internal Authentication Mode : User credential is NULL");
			}

			if (user != null )
				ctx.setUser(user);
			if (pwd != null )
				ctx.setPassword(pwd);
			// If any credential was supplied, the context's own credential map is cleared after
			// user and password are set.
			if (clearctx)
				ctx.setCredentials(null);

			// checkContext must pass before connect is attempted.
			if (!ctx.checkContext())
			{
				if (_monitor.isTracing(2))
					_monitor.traceText("\t ctx.checkContext() is \"KO\"");
				throw new ServiceKeyException("SK_00_06: CONTEXT CHECK ERROR.");
			}
			if (_monitor.isTracing(2))
				_monitor.traceText("\t ctx.checkContext() is \"OK\"");

			try {
				ctx.connect();
			} catch (MatrixException e) {

				e.printStackTrace();
				String errmsg = "SK_00_05: CONTEXT CONNECT ERROR.";
				// A connect failure whose message mentions License gets its own code, SK_00_08;
				// all other connect failures map to SK_00_05.
				if(e.getMessage().contains("License")){
					errmsg = "SK_00_08: LICENSE ERROR - CONTEXT CONNECT FAILED.";
				}
				throw new ServiceKeyException(errmsg);
			}
			if (_monitor.isTracing(2))
				_monitor.traceText("\t ctx connected.");
			return ctx;
		}

		// A another V6 CredentialSet...throw and exception
		throw new ServiceKeyException("ERROR : WRONG CREDENTIAL SET ID FOR CURRENT CHECKER.");
	}


	/**
	 * Compare context and input credential Set.
	 * Any credential already in context with a different value is an error;
	 * if fillSession is true, missing authentication credentials are added
	 * and the resulting map is set into the context session.
	 */
	private void checkContextWithWSCredentials(Context ctx,CredentialSet iCredSet, boolean fillSession) throws ServiceKeyException
	{
		_monitor.traceText(">checkContextWithWSCredentials (ctx,CS," + (fillSession?"TRUE":"FALSE"));
		_addFMT 		 = " web service credential [\"%1\"] = \"%2\" not already in context.Add it";
		_badFMT 		 = " web service credential [\"%1\"] = \"%2\" already in context, with different value \"%3\"";
		_sameFMT 		 = " web service credential [\"%1\"] = \"%2\" already in context, with same value.";

		//------------------------------------------------
		//first process the context to retrieve current Credentials
		//------------------------------------------------
		_monitor.traceText(">get context credentials");

		// Starts from the context's own credential map; when it has none, an empty map is used, so
		// every input credential counts as new.
		Map map = ctx.getCredentials();
		if (map == null) {
			_monitor.traceText ("credentials from ctx null: initialize a map");
			map = new HashMap();
		}

		List lAuthList 			= iCredSet.getAuthenticationCredentials(); 	// list can be null
		List lApplicativeList   = iCredSet.getApplicativeCredentials(); 	// list can be null
		Credential cred 		= null;
		String key 				= null;
		String value 			= null;
		String strb 			= null;

		// First - Treat Authentication Credentials
		if (lAuthList != null)	{

			for (ListIterator li = lAuthList.listIterator(); li.hasNext();){
				cred 	= (Credential) li.next();
				key		= cred.getName();
				value	= cred.getValue();
				// Authentication values are decoded before comparison, so an encoded input matches
				// a context value stored in clear.
				if (cred.isEncoded()){
					value = new String (Base64Utils.decode(value));
				}
				// Authentication values are masked in traces. A new name joins the map only when
				// fillSession is true. An existing name must hold an equal value: for example,
				// context user=u1 against input user=u2 throws SK_01_01.
				if (! map.containsKey(key))	{
					strb = _addFMT;
					strb = strb.replace("%1", key);
					strb = strb.replace("%2", "********");
					if (_monitor.isTracing(3))
						_monitor.traceText(strb);
					if (fillSession)
						map.put(key,value);
				}
				else {
					String ctxValue = (String) map.get(key);
					if (!ctxValue.equals(value))	{
						strb = _badFMT;
						strb = strb.replace("%1", key);
						strb = strb.replace("%2", "********");
						strb = strb.replace("%3", "********");

						if (_monitor.isTracing(3))
							_monitor.traceText("Error :" + strb);
						String msgErr = "SK_01_01: CREDENTIALS/CONTEXT CHECK ERROR.";
						throw new ServiceKeyException(msgErr);
					}
					else {
						strb = _addFMT;
						strb = strb.replace("%1", key);
						strb = strb.replace("%2", "********");
						if (_monitor.isTracing(3))
							_monitor.traceText(strb);
					}
				}
			}
		}

		// Next - Treat Applicative Credentials
		if (lApplicativeList != null){
			// Applicative credentials are compared without decoding and traced in clear. Unlike
			// authentication credentials, a new name is added to the map whatever fillSession is,
			// and a clash such as context lang=en against input lang=fr throws the same SK_01_01.
			for (ListIterator li = lApplicativeList.listIterator(); li.hasNext();){
				cred 	= (Credential) li.next();
				key		= cred.getName();
				value	= cred.getValue();
				if (! map.containsKey(key))	{
					strb = _addFMT;
					strb = strb.replace("%1", key);
					strb = strb.replace("%2", value);
					if (_monitor.isTracing(3))
						_monitor.traceText(strb);
					map.put(key,value);
				}
				else {
					String ctxValue = (String) map.get(key);

					if (!ctxValue.equals(value))	{
						strb = _badFMT;
						strb = strb.replace("%1", key);
						strb = strb.replace("%2", value);
						strb = strb.replace("%3", ctxValue);

						if (_monitor.isTracing(3))
							_monitor.traceText("Error :" + strb);

						String msgErr = "SK_01_01: CREDENTIALS/CONTEXT CHECK ERROR.";
						throw new ServiceKeyException(msgErr);
					}
					else {
						strb = _addFMT;
						strb = strb.replace("%1", key);
						strb = strb.replace("%2", value);
						if (_monitor.isTracing(3))
							_monitor.traceText(strb);
					}
				}
			}
		}

		// Recopie des credentials calcules dans les facilities
		 if (fillSession) {
		     // Only with fillSession is the merged map written to the context's session.
		     _monitor.traceText("fill the ctx.getSession with filled credentials map");
		     ctx.getSession().setCredentials(map);
		 }
		_monitor.traceText("Context user is : " + ctx.getUser());
	}

	/*
	 * Private utilities
	 */
	private void displayCredentials(List<Credential> lCreds)	{
		// Pads names to the widest one by replacing the first X in the template with that width.
		// For example, names user and password give %8s, so names print right-aligned in an
		// eight-character column on standard out.
		String strFmt 	= "\t[\"%Xs\"] = [ \"%s\" ]";
		String strVal 	= "X";

		Credential iCred = null;

		int len = 0;
		// Gauge max size
		for (ListIterator lsIter= lCreds.listIterator();lsIter.hasNext();){
			iCred 	= (Credential) lsIter.next();
			len		= Math.max(len,iCred.getName().length());
		}

		// Compute new strFmt
		strFmt 	= strFmt.replaceFirst(strVal, Integer.toString(len));

		// Displays Creds
		for (ListIterator lsIter= lCreds.listIterator();lsIter.hasNext();){
			iCred 	= (Credential) lsIter.next();
			System.out.format(strFmt, iCred.getName(),iCred.getValue());
		}
	}

	private int processCredentials(Map map, List<Credential> lCreds)
	{
		// With a null map nothing is classified. Otherwise each input credential goes to same,
		// diff or inputOnly by comparing its value with the map entry of the same name. The method
		// returns 0 in every case.
		boolean 	bOk 		= map != null  ;

		Credential iCred = null;

		// Search across input that already exist in context
		for (ListIterator li = lCreds.listIterator(); li.hasNext() ;)
		{
			iCred 	= (Credential) li.next();
			String key		= iCred.getName();
			String value	= iCred.getValue();

			if (bOk) {
				if (map.containsKey(key))	{
					if (value.equals((String) map.get(key)))	{
						if (same == null ) same = new ArrayList(); same.add(iCred);
					}
					else                                   	{
						if (diff == null ) diff = new ArrayList(); diff.add(iCred);
					}
				}
				else                                  	{
					if (inputOnly == null ) inputOnly = new ArrayList(); inputOnly.add(iCred);
				}
			}
		}
		return 0;
	}

	/**
	 * Returns null for any credential set.
	 */
	@Override
	public String getAuthenticatedUser(CredentialSet iCS)
			throws ServiceKeyException {
		return null;
	}

	/**
	 * Returns null for any service key.
	 */
	@Override
	public String getAuthenticatedUser(ServiceKey iSK)
			throws ServiceKeyException {
		return null;
	}

}
