/*
 * Resolves a connected matrix Context for a web service credential set that carries its servlet
 * request. getContextFromCredentialSet first merges the set's authentication and applicative
 * credentials into one name-to-value map. It then reuses the session's main context, and connects
 * it with the map's user and password when that context is disconnected and has no user. With no
 * session context it tries checkAuthentication, which authenticates from the map plus request
 * data, and otherwise builds an internally authenticated VPLM context, checks and connects it, and
 * registers it in the session. The comparison helpers keep their results and message templates in
 * instance fields, so one instance carries state between calls.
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
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import matrix.db.Context;
import matrix.util.MatrixException;

// This checker version is used by PDS to say :
// Either we do what is asked : 
// - manage credential set with id PDSLOGIN and credentials:
//      user and password (authentification credentials)
//      OnlineInstance    (applicative credential)
// - if error throw ServiceKeyException


public class PDSServiceKeyChecker implements IServiceKeyChecker {
	/**
	 * Header name whose raw value is copied onto a context after it is created.
	 */
	private static final String sCOOKIE = "Cookie";
	/**
	 * Expected credential set id; a different id is only traced and processing continues with
	 * whatever credentials the set holds.
	 */
	private static final String PDSLOGIN = "PDSLOGIN";
	/**
	 * Name of the applicative credential whose value becomes the context's online instance id in
	 * internal authentication mode.
	 */
	private static final String OnlineInstance = "OnlineInstance";
	
	private static CATIMonitor _monitor = CATMonitorManager.get("V2ServiceKey");

	/**
	 * Buckets filled by processCredentials; each list is created on its first entry, so null means
	 * empty, and entries accumulate across calls on the same instance.
	 */
	private List<Credential> ctxOnly = null;
	private List<Credential> same = null;
	private List<Credential> diff = null;
	private List<Credential> inputOnly = null;

	/**
	 * Server name given to every Context this instance creates; the no-argument constructor leaves
	 * it as the empty string.
	 */
	private String _remoteServerURI = "";

	/**
	 * Trace templates whose %1, %2 and %3 are replaced with key, input value and context value;
	 * checkContextWithWSCredentials resets them on each call.
	 */
	private String _addFMT;
	private String _badFMT;
	private String _sameFMT;

	public PDSServiceKeyChecker(String remoteServerURI) {
		_remoteServerURI = remoteServerURI;
	}

	public PDSServiceKeyChecker() {

	}

	/**
	 * Three outcomes: the existing session context, a context from external authentication, or a
	 * new internal one. Every failure surfaces as ServiceKeyException, with an SK code for the
	 * missing request, check and connect errors.
	 */
	@Override
	public Context getContextFromCredentialSet(CredentialSet cs) throws ServiceKeyException {
		if (_monitor.isTracing(1)) {
			_monitor.traceText(">GetContextFromCredentialSet.");
			_monitor.traceIndent();
		}

		// Get the request
		HttpServletRequest request = (HttpServletRequest) cs.getRequest();
		// The request is required for the session, the headers and the external authentication
		// data used below.
		if (request == null) {
			if (_monitor.isTracing(1))
				_monitor.traceText("SK_03_01: INTERNAL REQUEST NOT FOUND.");
			throw new ServiceKeyException("SK_03_01: INTERNAL REQUEST NOT FOUND.");
		}

		boolean isLoggedIn = Framework.isLoggedIn(request);
		Context ctx = Framework.getMainContext(request.getSession());
		if (_monitor.isTracing(2)) {
			String sIsLoggedIn = isLoggedIn ? "YES" : "NO";
			_monitor.traceText(">IsLoggedIn =\"" + sIsLoggedIn + "\"");
		}

		String credSetID = cs.getID();
		if (! credSetID.equals(PDSLOGIN)) {
			// Warning message as the input is not what we wait for 
			_monitor.traceText("WARNING : CREDENTIAL SET ID=\"" + credSetID + "\" is not the one expected: \"" + PDSLOGIN + "\" for this ServiceKey Checker.");
		}
		
		int i;

		// Applicative credentials are merged after authentication ones, so a name present in both
		// keeps the applicative value: authentication user=a and applicative user=b leave user=b.
		// Null values are skipped, and encoded ones are base64-decoded into a String using the
		// platform default charset.
		Map<String, String> mapFromCredSet = new HashMap<String, String>();
		List<Credential> authenticationCreds = cs.getAuthenticationCredentials();
		List<Credential> applicativeCreds = cs.getApplicativeCredentials();
		
		Credential c;
		String key;
		String value;
		if (authenticationCreds != null) {
			for (i = 0; i < authenticationCreds.size(); i++) {
				c = authenticationCreds.get(i);
				key = c.getName();
				value = c.getValue();

				if (value != null) {
					if (c.isEncoded())
						value = new String(B64Utils.decode(value));
					mapFromCredSet.put(key, value);
				}

			}
		}
		if (applicativeCreds != null) {
			for (i = 0; i < applicativeCreds.size(); i++) {
				c = applicativeCreds.get(i);
				key = c.getName();
				value = c.getValue();

				if (value != null) {
					if (c.isEncoded())
						value = new String(B64Utils.decode(value));
					mapFromCredSet.put(key, value);
				}

			}
		}

		// The session context is returned without comparing it to the credential set. A
		// disconnected context that already holds a user is returned as it is, and only a
		// disconnected context with no user is connected here.
		if (ctx != null) {
			if (_monitor.isTracing(2)) {
				_monitor.traceText(">Context already exists .");
			}
             // A previous context may exist without being connected.
             if(! ctx.isConnected())
             {
            	 if (_monitor.isTracing(2)) {
      				_monitor.traceText(">Context Not Connected.");
      			}
            	 // try to retrieve user from this context
            	 String user   = ctx.getUser();
            	 boolean ok    = (user != null && user.length()>0);
            	 if(! ok)
            	 {
            		 if (_monitor.isTracing(2))
            			  _monitor.traceText(">No user in the context. Try to get user from credential set...");
            		 // try to get user and pwd from credential set
            		 user = mapFromCredSet.get("user");
            		 if (user != null && user.length()>0)
            			  ctx.setUser(user);
            		 
            		 String password = mapFromCredSet.get("password");
            		 if (password != null && password.length()>0)
            			  ctx.setPassword(password);

            		 try {
            			 if (_monitor.isTracing(2))
               			  _monitor.traceText(">Connect context.");
            			 // A connect failure becomes SK_00_05 and keeps the cause.
            			 ctx.connect();
            		 } catch (Exception ex) {
            			 ex.printStackTrace();
            			 throw new ServiceKeyException("SK_00_05: CONTEXT CONNECT ERROR.", ex);
            		 }
            	 }
             }
             else
             {
            	 if (_monitor.isTracing(2)) {
      				_monitor.traceText(">Context connected... return it.");
      			}
             }
        

			return ctx;
		} else {

			if (_monitor.isTracing(2)) {
				_monitor.traceText(">No context available .Get Context in case of external authentication (Call ServletUtil Wrapper ... ");
				_monitor.traceIndent();
			}
			try {
				// keepCtx is false, so a null result means external authentication produced no
				// user, and that selects the internal mode below.
				ctx = checkAuthentication(request, mapFromCredSet, _remoteServerURI, false);
			} catch (MatrixException e) {
				
				e.printStackTrace();
				throw new ServiceKeyException("ERROR FRAMEWORK SETTING CONTEXT.", e);
			}
			if (_monitor.isTracing(2)) {
				_monitor.traceUnindent();
				_monitor.traceText(">After ServletUtil.getNewContext ");
			}
				
			if (ctx != null) {
				if (_monitor.isTracing(2)) {
					_monitor.traceText(">Context not null : external auth. should have done the job.");

				}
				String ctxuser = ctx.getUser();
				if (_monitor.isTracing(2)) {
					_monitor.traceText(" Ctx USER is : " + ctxuser);
				}

				if (_monitor.isTracing(2)) {
					_monitor.traceText("Context ok. Return it.");
				}
				
				return ctx;
			}
			else
			{
				if (_monitor.isTracing(2)) {
					_monitor.traceText(">Create a context with internal authentication mode.");
				
				}
				try {
					// Locale and language come from the Accept-Language header and timezone from
					// the mx-timezone header, as in checkAuthentication.
					ctx = new Context(_remoteServerURI); // context with the name of the server
					ctx.setLocale(Framework.getLocale(request.getHeader("Accept-Language")));
					ctx.setLanguage(request.getHeader("Accept-Language"));
					ctx.setTimezone(request.getHeader("mx-timezone"));
				} catch (MatrixException e) {
					e.printStackTrace();
					throw new ServiceKeyException("ERROR CREATING CONTEXT.", e);
				}
				
				if (_monitor.isTracing(2)) {
					_monitor.traceText(">Getting user/pwd from context credential set.");
				}
				String suser = mapFromCredSet.get("user");
				String spwd  = mapFromCredSet.get("password");
				if (_monitor.isTracing(2)) {
					_monitor.traceText(">CredentialSet user=" + suser);
					_monitor.traceText(">CredentialSet pwd=" + suser);
					_monitor.traceText(">Setting user and pwd into context.");
				}
				
				// The user credential is mandatory in this mode; the password is optional and only
				// set when present.
				if(suser == null)
					throw new ServiceKeyException("Internal Authentication Mode : User credential is NULL");
	
				if (suser != null)
					ctx.setUser(suser);
				if(spwd != null)
					ctx.setPassword(spwd);
	
				try {
					if (_monitor.isTracing(2)) {
						_monitor.traceText(">calling ctx.setApplication(\"VPLM\"");
					}
					// Application and vault are fixed values, not taken from the credentials.
					ctx.setApplication("VPLM");
	
					// Set the vault
					if (_monitor.isTracing(2)) {
						_monitor.traceText(">calling ctx.setVault(\"vplm\"");
						
					}
					ctx.setVault("vplm");
	
				} catch (MatrixException e2) {
					e2.printStackTrace();
					throw new ServiceKeyException("ERROR WHEN SETTING APPLICATION VPM");
	
				}
				String onlineInstance = mapFromCredSet.get(OnlineInstance);
				
				if (_monitor.isTracing(2)) {
					_monitor.traceText(">online instance from creds =\"" + onlineInstance + "\"");
					
				}
				// The online instance is optional; when it is present, the PODDefinition custom
				// data is also set to PDSLogin.
				if (onlineInstance != null)
					try {
	                    if (_monitor.isTracing(2)) {
							_monitor.traceText(">calling ctx.setOnlineInstanceId(\"" + onlineInstance + "\"");
						}
						ctx.setOnlineInstanceId(onlineInstance);
						if (_monitor.isTracing(2)) {
							_monitor.traceText(">calling ctx.setCustomData(\"PODDefinition\",\"PDSLogin=\"");
						}
						ctx.setCustomData("PODDefinition", "PDSLogin");
					} catch (MatrixException e1) {
						e1.printStackTrace();
						throw new ServiceKeyException("ERROR WHEN SETTING ONLINEINSTANCEID " + onlineInstance);
					}
	
				if (_monitor.isTracing(2)) {
					_monitor.traceText(">calling ctx.checkContext()");
					
				}
				// checkContext must succeed before connect is attempted; otherwise SK_00_06 is
				// thrown.
				if (!ctx.checkContext()) {
					if (_monitor.isTracing(2)) {
						_monitor.traceText(">ctx.checkContext() is \"KO\"");
						
					}
					throw new ServiceKeyException("SK_00_06: CONTEXT CHECK ERROR.");
				} else {
					if (_monitor.isTracing(2)) {
						_monitor.traceText(">ctx.checkContext() is \"OK\"");					
					}
				}
	
				try {
					if (_monitor.isTracing(2)) {
						_monitor.traceText(">calling ctx.connect()");
					}
					ctx.connect();
				} catch (Exception e) {
					e.printStackTrace();
					// The case-sensitive substring "License" in the message selects SK_00_08,
					// which keeps the cause; any other failure gives SK_00_05 without it.
					if (e.getMessage() != null && e.getMessage().contains("License"))
						throw new ServiceKeyException("SK_00_08: LICENSE ERROR - CONTEXT CONNECT FAILED.", e);	
					else
						throw new ServiceKeyException("SK_00_05: CONTEXT CONNECT ERROR.");	
				}
	
				if (_monitor.isTracing(2)) {
					_monitor.traceText(">Context with internal authentication connected.");
				}
	
				
				// getSession() with no argument creates a session when none exists. The session id
				// is stored on the context, and the context is registered with Framework so that
				// the next call finds it as the main context.
				HttpSession session = request.getSession();
				if (session != null) {
					ctx.setSessionId(session.getId());
				}
	
	            
					try {
						Framework.setContext(session, ctx);
					} catch (MatrixException e1) {
						e1.printStackTrace();
						throw new ServiceKeyException("ERROR FRAMEWORK SETTING CONTEXT.", e1);
					}
	            
	             // in any case copy cookie
				String RequestCookie = request.getHeader(sCOOKIE);
				if (RequestCookie != null) {
					try {
						ctx.setRequestCookie(RequestCookie);
					} catch (MatrixException ex) {
						ex.printStackTrace();
						throw new ServiceKeyException("ERROR  SETTING COOKIE.", ex);
					}
				}
	
				if (_monitor.isTracing(1)) {
					_monitor.traceUnindent();
					_monitor.traceText("< Exit GetContextFromCredentialSet.");
				}
	
				return ctx;
			}
		}

	}

	/**
	 * Builds a credential map from smap and from request properties, headers and cookies, then
	 * connects a new context with it. Any exception from building or connecting is swallowed. The
	 * context is kept only if connect produced a non-empty user, or if keepCtx is set and a
	 * context object exists; otherwise null is returned.
	 */
	@SuppressWarnings({ "unused" })
	private static Context checkAuthentication(HttpServletRequest request, Map smap, String serverHost,
			boolean keepCtx) throws MatrixException {
		if (_monitor.isTracing(0))
			_monitor.traceText(">CheckAuthentication(req, map -of size -" + smap.size() + " serverhost=" + serverHost
					+ " keepCtx=" + keepCtx + ")");

		HttpSession session = request.getSession(false);

		Context ctx = null;
		String sUser = null;

		try {
			// first, try with external auth

			Map credentials = new HashMap();
			// add credentials from cs
			if (smap != null && smap.size() > 0) {
				Iterator iter = smap.keySet().iterator();
				String attName;
				Object oAttValue;

				while (iter.hasNext()) {
					attName = (String) iter.next();

					oAttValue = smap.get(attName);
					credentials.put(attName, oAttValue);
					if (_monitor.isTracing(1))
						_monitor.traceText(">add credential \"" + attName + "\" = \"********\")");
				}
			}

			// These request-derived entries are put unconditionally, so they replace same-named
			// entries from smap.
			credentials.put("HttpServletRequest.remoteUser", request.getRemoteUser());
			credentials.put("HttpServletRequest.authType", request.getAuthType());
			credentials.put("HttpServletRequest.method", request.getMethod());
			credentials.put("HttpServletRequest.URI", request.getRequestURI());
			credentials.put("HttpServletRequest.protocol", request.getProtocol());
			credentials.put("HttpServletRequest.pathInfo", request.getPathInfo());
			// Numeric values are stored as strings; an unknown content length is stored as "-1",
			// since getContentLength returns -1 when the length is unknown.
			credentials.put("HttpServletRequest.contentLength", "" + request.getContentLength());
			credentials.put("HttpServletRequest.contentType", request.getContentType());
			credentials.put("HttpServletRequest.serverName", request.getServerName());
			credentials.put("HttpServletRequest.serverPort", "" + request.getServerPort());
			credentials.put("HttpServletRequest.remoteAddr", request.getRemoteAddr());
			credentials.put("HttpServletRequest.remoteHost", request.getRemoteHost());
			credentials.put("HttpServletRequest.scheme", request.getScheme());
			credentials.put("HttpServletRequest.userPrincipal", "" + request.getUserPrincipal());

			Enumeration headerNames = request.getHeaderNames();
			// Headers and then cookies only fill names still absent, so smap entries and request
			// properties win; a header and a cookie with the same name keep the header value.
			while (headerNames.hasMoreElements()) {
				String headerName = (String) headerNames.nextElement();
				if (!credentials.containsKey(headerName))
					credentials.put(headerName, request.getHeader(headerName));
			}

			Cookie[] cs = request.getCookies();
			if (cs != null) {
				for (int i = 0; i < cs.length; i++) {
					if (!credentials.containsKey(cs[i].getName()))
						credentials.put(cs[i].getName(), cs[i].getValue());
				}
			}

			ctx = new Context(serverHost);
			ctx.setLocale(Framework.getLocale(request.getHeader("Accept-Language")));
			ctx.setLanguage(request.getHeader("Accept-Language"));
			ctx.setTimezone(request.getHeader("mx-timezone"));
			ctx.setCredentials(credentials);

			if (session != null)
				ctx.setSessionId(session.getId());

			_monitor.traceText("Before Context.connect()");

			ctx.connect();
			
			sUser = ctx.getUser();
			_monitor.traceText("After Context.connect()");

		} catch (Exception e) {
			// Construction, setup and connect failures all end here; ctx may then exist
			// unconnected while sUser stays null.
			if (_monitor.isTracing(2))
				_monitor.traceText("ctx operation exception raised : no external authentication ...continue");

		}

		// With keepCtx the context is still returned, with its credentials cleared. This class
		// calls the method with false, so a failed or userless connect yields null.
		if (sUser == null || sUser.length() == 0) {

			if (keepCtx && ctx != null)
				ctx.setCredentials(null);
			else {
				if (_monitor.isTracing(2))
					_monitor.traceText("Context operation gave no user : no external authentication ...Exit");
				return null;
			}
		}

		// The session comes from getSession(false), so it is null when the request had none.
		Framework.setContext(session, ctx);

		String RequestCookie = request.getHeader(sCOOKIE);
		if (RequestCookie != null) {
			ctx.setCustomData("requestCookie", RequestCookie);
		}

		return ctx;
	}

	// compare 2s set of credentials
	private void checkContextWithWSCredentials(Context ctx, CredentialSet credSet, boolean copyFromServiceKey)
			throws ServiceKeyException {
		// Merges the credential set into the context's credential map. A name that is already
		// present with a different value throws SK_01_01. Authentication values are decoded and
		// masked in traces, and are added only when copyFromServiceKey is set. Applicative values
		// are compared undecoded, traced in clear, and always added to the map, but the map is
		// written back to the session only when copyFromServiceKey is set.
		_monitor.traceText(">checkContextWithWSCredentials (ctx,CS," + ((copyFromServiceKey) ? "TRUE" : "FALSE"));

		_addFMT = " web service credential [\"%1\"] = \"%2\" not already in context.Add it";

		_badFMT = " web service credential [\"%1\"] = \"%2\" already in context, with different value \"%3\"";

		_sameFMT = " web service credential [\"%1\"] = \"%2\" already in context, with same value.";

		_monitor.traceText(">get context credentials");

		Map dMap = ctx.getCredentials();

		// When the context has no credentials, a fresh map is used, so every credential falls into
		// the add branch.
		if (dMap == null) {
			_monitor.traceText("credentials from ctx null: initialize a map");
			dMap = new HashMap();
		}

		List<Credential> authenticationCreds = credSet.getAuthenticationCredentials();
		List<Credential> applicativeCreds = credSet.getApplicativeCredentials();

		Credential c;
		String key, val, v1;
		String message = null;
		if (authenticationCreds != null) {
			for (ListIterator<Credential> it = (authenticationCreds).listIterator(); it.hasNext();) {
				c = it.next();
				key = c.getName();
				val = c.getValue();
				if (c.isEncoded())
					val = new String(Base64Utils.decode(val));

				// Matching values are accepted silently. Only a conflicting value stops the merge,
				// and credentials processed before it may already be in dMap.
				if (dMap.containsKey(key)) { // already exists in map
					v1 = (String) dMap.get(key);

					if (!v1.equals(val)) {
						message = "Error :" + _badFMT.replace("%1", key).replace("%2", "********").replace("%3",
								"********");

						if (_monitor.isTracing(3))
							_monitor.traceText(message);

						throw new ServiceKeyException("SK_01_01: CREDENTIALS/CONTEXT CHECK ERROR.");

					} else {
						if (_monitor.isTracing(3))
							_monitor.traceText(_sameFMT.replace("%1", key).replace("%2", "********"));
					}
				} else {
					if (_monitor.isTracing(3))
						_monitor.traceText(_addFMT.replace("%1", key).replace("%2", "********"));
					if (copyFromServiceKey)
						dMap.put(key, val);
				}
			}
		}
		if (applicativeCreds != null) {
			for (ListIterator<Credential> it = (applicativeCreds).listIterator(); it.hasNext();) {
				c = it.next();
				key = c.getName();
				val = c.getValue();

				if (dMap.containsKey(key)) { // already exists in map
					v1 = (String) dMap.get(key);

					if (!v1.equals(val)) {
						message = "Error :" + _badFMT.replace("%1", key).replace("%2", val).replace("%3",
								v1);

						if (_monitor.isTracing(3))
							_monitor.traceText(message);

						throw new ServiceKeyException("SK_01_01: CREDENTIALS/CONTEXT CHECK ERROR.");

					} else {
						if (_monitor.isTracing(3))
							_monitor.traceText(_sameFMT.replace("%1", key).replace("%2", val));
					}
				} else {
					if (_monitor.isTracing(3))
						_monitor.traceText(_addFMT.replace("%1", key).replace("%2", val));
					dMap.put(key, val);
				}
			}
		}
		if (copyFromServiceKey) {
			_monitor.traceText("fill the ctx.getSession with filled credentials map");
			// The merged map is stored on the context's session, not through ctx.setCredentials.
			ctx.getSession().setCredentials(dMap);
		}

		_monitor.traceText("Context user is : " + ctx.getUser());
	}

	@SuppressWarnings("unused")
	private void displayCredentials(List<Credential> lc) {
		Credential c;
		String key;
		String val;
		// Sizes the key column to the longest name: keys user and OnlineInstance give a maximum of
		// 14, so %Xs becomes %14s and names are right-aligned on standard output.
		String fmt = "\t[\"%Xs\"] = [ \"%s\" ]";
		String id = "X";
		int maxLenKey = 0;

		for (ListIterator<Credential> it = lc.listIterator(); it.hasNext();) {
			c = it.next();
			key = c.getName();
			maxLenKey = Math.max(maxLenKey, key.length());
		}
		fmt = fmt.replaceFirst(id, Integer.toString(maxLenKey));

		for (ListIterator<Credential> it = lc.listIterator(); it.hasNext();) {
			c = it.next();
			key = c.getName();
			val = c.getValue();
			System.out.format(fmt, key, val);
		}

	}

	/**
	 * Sorts each credential into same, diff or inputOnly by looking its name up in ctxMap and
	 * comparing values. A null ctxMap records nothing, and the return value is 0 for any input.
	 */
	private int processCredentials(Map ctxMap, List<Credential> lc) {
		Credential c;
		String key;
		String val;
		String v1;

		boolean containsCtx = (ctxMap != null);
		boolean ok;

		for (ListIterator<Credential> it = lc.listIterator(); it.hasNext();) {
			c = it.next();
			key = c.getName();
			val = c.getValue();

			if (containsCtx) {
				if (ctxMap.containsKey(key)) {
					v1 = (String) ctxMap.get(key);
					ok = val.equals(v1);

					if (ok) {
						if (same == null)
							same = new ArrayList<Credential>();
						same.add(c);
					} else {
						if (diff == null)
							diff = new ArrayList<Credential>();

						diff.add(c);

					}
				} else {
					if (inputOnly == null)
						inputOnly = new ArrayList<Credential>();

					inputOnly.add(c);
				}
			}

		}

		return 0;
	}

	/**
	 * Both getAuthenticatedUser overloads return null for any input.
	 */
	@Override
	public String getAuthenticatedUser(CredentialSet cs) throws ServiceKeyException {

		return null;
	}

	@Override
	public String getAuthenticatedUser(ServiceKey sk) throws ServiceKeyException {

		return null;
	}

}
