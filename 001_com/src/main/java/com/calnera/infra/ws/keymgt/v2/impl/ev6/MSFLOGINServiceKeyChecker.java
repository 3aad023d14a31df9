/*
 * Resolves a platform Context for a web-service call that arrives with a decrypted ServiceKey
 * credential set. getContextFromCredentialSet merges the set's authentication and applicative
 * credentials into one name-to-value map. It then tries three routes in order: reuse the context
 * already held in the HTTP session; let checkAuthentication build and connect a context from those
 * credentials plus request data (external authentication); or build, check and connect a context
 * from the "user" and "password" credentials. A context created by either of the last two routes
 * is stored in the session through Framework.setContext. The private helpers processCredentials
 * and checkContextWithWSCredentials compare credentials against a map or a context, and
 * processCredentials keeps its results in the instance lists same, diff and inputOnly.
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
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Holds the remote server URI used for every Context it creates, plus the comparison lists that
 * processCredentials fills; those lists are never reset, so results build up over the life of one
 * instance.
 */
public class MSFLOGINServiceKeyChecker implements IServiceKeyChecker {

	// Checker that provides a context for the decrypted credential set received with the ServiceKey,
	// expecting the V6LOGIN credential set.

	private static final String sCOOKIE = "Cookie";
	private static final String V6LOGIN = "V6LOGIN"; // The credential set ID used for this implementation.
	/**
	 * One monitor is shared by all instances; trace level 1 guards most messages, and level 0
	 * guards the entry trace of checkAuthentication.
	 */
	private static CATIMonitor _monitor = CATMonitorManager.get("V2ServiceKey");

	/**
	 * Created lazily by processCredentials: same gets credentials whose value equals the map's,
	 * diff those with another value, inputOnly those whose name is absent; each stays null until
	 * its first entry.
	 */
	private List<Credential> same = null;
	private List<Credential> diff = null;
	private List<Credential> inputOnly = null;
	/**
	 * Stays an empty string when the no-argument constructor is used; it is passed to new
	 * Context(...) on both the external and the internal authentication route.
	 */
	private String _remoteServerURI = "";

	/**
	 * Templates assigned by checkContextWithWSCredentials, where %1, %2 and %3 are replaced by the
	 * credential name, its value and the value already in the context.
	 */
	private String _addFMT;
	private String _badFMT;

	public MSFLOGINServiceKeyChecker(String remoteServerUri) {

		if (_monitor.isTracing(1)) {
			_monitor.traceText(">Instantiate Standard ServiceKey Checker with remote URI \"" + remoteServerUri + "\"");
		}
		_remoteServerURI = remoteServerUri;
	}

	public MSFLOGINServiceKeyChecker() {
		if (_monitor.isTracing(1)) {
			_monitor.traceText(">Instantiate Standard ServiceKey Checker.");
		}
	}

	/**
	 * Returns the first context that one of three routes yields and throws ServiceKeyException for
	 * a missing request or any failure on the internal route. Only the internal route checks and
	 * connects the context itself; the session route returns the stored context without connecting
	 * it.
	 */
	@Override
	public Context getContextFromCredentialSet(CredentialSet credSetDecryptedFromServiceKey) throws ServiceKeyException {

		if (_monitor.isTracing(1)) {
			_monitor.traceText(">GetContextFromCredentialSet.");
			_monitor.traceIndent();
		}

		Context ctx = null;

		// The credential set carries the servlet request; the cast requires it to be an
		// HttpServletRequest.
		HttpServletRequest req = (HttpServletRequest) credSetDecryptedFromServiceKey.getRequest();

		if (req == null) {
			// The implementation requires to access the Application Server HttpServletRequest.
			if (_monitor.isTracing(1)) {
				_monitor.traceText("SK_03_01: INTERNAL REQUEST NOT FOUND.");
			}
			throw new ServiceKeyException("SK_03_01: INTERNAL REQUEST NOT FOUND.");
		}

		boolean isLoggedIn = Framework.isLoggedIn(req);

		// req.getSession() creates a session if none exists. The login flag read above is used
		// only for tracing.
		ctx = Framework.getMainContext(req.getSession());

		if (_monitor.isTracing(1)) {
			String bool = (isLoggedIn ? "YES" : "NO");
			_monitor.traceText(">IsLoggedIn =\"" + bool + "\"");
		}

		String ctxID = credSetDecryptedFromServiceKey.getID();
		if (!ctxID.equals(V6LOGIN)) {
			// this does not block, but it is informative.
			_monitor.traceText("WARNING : CREDENTIAL SET ID=\"" + ctxID + "\" is not the one expected: \"" + V6LOGIN + "\" for this ServiceKey Checker.");
		}

		boolean bError = true;

		// Retreive credential set from the ServiceKey.
		// All Credentials are merged in the Map with Applicative credentials taking precedence over
		// authentication ones.

		Map credMap = new HashMap();

		// Authentication credentials are inserted first and applicative ones second, so on a
		// shared name the applicative value wins: auth "user"="a" and applicative "user"="b" leave
		// "b". Credentials with a null value are skipped, and encoded values are Base64-decoded
		// and turned into a String with the platform default charset.
		List authenticationCredentials = credSetDecryptedFromServiceKey.getAuthenticationCredentials();
		List applicativeCredentials = credSetDecryptedFromServiceKey.getApplicativeCredentials();
		if (authenticationCredentials != null) {

			for (Iterator iterator = authenticationCredentials.iterator(); iterator.hasNext();) {

				Credential curCred = (Credential) iterator.next();
				String name = curCred.getName();
				String value = curCred.getValue();
				if (value != null) {
					boolean isEncoded = curCred.isEncoded();
					if (isEncoded) {
						value = new String(B64Utils.decode(value));
					}

					credMap.put(name, value);

				}
			}
		}

		if (applicativeCredentials != null) {

			for (Iterator iterator = applicativeCredentials.iterator(); iterator.hasNext();) {

				Credential curCred = (Credential) iterator.next();
				String name = curCred.getName();
				String value = curCred.getValue();
				if (value != null) {
					boolean isEncoded = curCred.isEncoded();
					if (isEncoded) {
						value = new String(B64Utils.decode(value));
					}

					credMap.put(name, value);

				}
			}
		}

		// If a context exists in session, return it (filling user/password from the credentials
		// when it is not connected and has no user).
		// Otherwise try external authentication, then internal authentication with the
		// user/password from the credential set.

		if (ctx != null) {
			if (_monitor.isTracing(1)) {
				_monitor.traceText(">Context already exists .");
			}

			// A connected context is returned unchanged. A disconnected one only gets user and
			// password from the map when it has no user yet, and only for non-empty values; it is
			// returned without a connect attempt either way.
			boolean bConnected = ctx.isConnected();
			if (!bConnected) {
				if (_monitor.isTracing(1)) {
					_monitor.traceText(">Context Not Connected.");
				}
				String user = ctx.getUser();
				boolean bGotUser = ((user != null) && (user.length() > 0));
				if (!bGotUser) {
					if (_monitor.isTracing(1)) {
						_monitor.traceText(">No user in the context. Try to get user from credential set...");
					}
					String u = (String) credMap.get("user");
					if ((u != null) && (u.length() > 0)) {
						ctx.setUser(u);
					}
					String p = (String) credMap.get("password");
					if ((p != null) && (p.length() > 0)) {
						ctx.setPassword(p);
					}

				}
			} else {
				if (_monitor.isTracing(1)) {
					_monitor.traceText(">Context connected... return it.");
				}

			}
			return ctx;
		}

		if (_monitor.isTracing(1)) {
			_monitor.traceText(">No context available .Get Context in case of external authentication (Call ServletUtil Wrapper ... ");
			_monitor.traceIndent();
		}

		// With keepCtx false, checkAuthentication returns null whenever its connect yields no
		// user, which sends control to the internal route below.
		boolean keepCtx = false;
		try {
			// Errors while building and connecting are swallowed inside checkAuthentication, so a
			// MatrixException here comes from its later steps, such as storing the context in the
			// session.
			ctx = checkAuthentication(req, credMap, _remoteServerURI, keepCtx);
		} catch (MatrixException e1) {
			e1.printStackTrace();
			throw new ServiceKeyException("ERROR FRAMEWORK SETTING CONTEXT.", e1);
		}

		if (_monitor.isTracing(1)) {
			_monitor.traceUnindent();
			_monitor.traceText(">After ServletUtil.getNewContext ");
		}

		// if context is "OK' return it : external authentication did the job.
		if (ctx != null) {
			if (_monitor.isTracing(1)) {
				_monitor.traceText(">Context not null : external auth. should have done the job.");
			}
			String extUser = ctx.getUser();

			if (_monitor.isTracing(1)) {
				_monitor.traceText(" Ctx USER is : " + extUser);
			}
			if (_monitor.isTracing(1)) {
				_monitor.traceText("Context ok. Return it.");
			}
			return ctx;

		} else {
			if (_monitor.isTracing(1)) {
				_monitor.traceText(">Create a context with internal authentication mode.");
			}

			// Here the external authentication did nothing, or failed
			try {

				// Fresh context for internal authentication, with locale and language taken from
				// the "Accept-Language" header and timezone from "mx-timezone", as in
				// checkAuthentication.
				ctx = new Context(_remoteServerURI);
				ctx.setLocale(Framework.getLocale(req.getHeader("Accept-Language")));
				ctx.setLanguage(req.getHeader("Accept-Language"));
				ctx.setTimezone(req.getHeader("mx-timezone"));

			} catch (MatrixException e1) {
				e1.printStackTrace();
				throw new ServiceKeyException("ERROR CREATING CONTEXT.", e1);
			}

			if (_monitor.isTracing(1)) {
				_monitor.traceText(">Getting user/pwd from context credential set.");
			}
			// Get user and password from the ServiceKey Credential Set

			String user = (String) credMap.get("user");
			// A missing "user" credential stops this route with an exception; a missing password
			// is allowed and simply leaves the context without one.
			String pwd = (String) credMap.get("password");
			_monitor.traceText(">CredentialSet user=" + user);
			_monitor.traceText(">CredentialSet pwd=" + user);

			_monitor.traceText(">Setting user and pwd into context.");
			// Then fill the context with these data.

			if (user == null) {
				throw new ServiceKeyException("Internal Authentication Mode : User credential is NULL");
			}

			if (user != null) {
				ctx.setUser(user);
			}
			if (pwd != null) {
				ctx.setPassword(pwd);
			}

			// Check for context to be OK : if not exit with error
			bError = !ctx.checkContext();
			if (bError) {
				if (_monitor.isTracing(1)) {
					_monitor.traceText(" ctx.checkContext() is \"KO\"");
				}
				throw new ServiceKeyException("SK_00_06: CONTEXT CHECK ERROR.");
			} else {

				if (_monitor.isTracing(1)) {
					_monitor.traceText(" ctx.checkContext() is \"OK\"");
				}
			}

			// Connect the context : if it fails, exit with error.

			try {
				// A connect failure whose message contains "License" becomes SK_00_08 with the
				// cause attached; any other failure becomes SK_00_05 without the cause.
				ctx.connect();
			} catch (Exception e) {
				e.printStackTrace();
				if (e.getMessage().contains("License")) {
					throw new ServiceKeyException("SK_00_08: LICENSE ERROR - CONTEXT CONNECT FAILED.", e);
				} else {
					throw new ServiceKeyException("SK_00_05: CONTEXT CONNECT ERROR.");
				}
			}
			if (_monitor.isTracing(1)) {
				_monitor.traceText(">Context with internal authentication connected.");
			}
			// Context is connected through the internal mecanism, set it in session.
			HttpSession session = req.getSession();

			// The session ID is copied onto the context before the context is stored in that same
			// session.
			if (session != null) {
				String sessionID = session.getId();
				ctx.setSessionId(sessionID);
			}

			try {
				Framework.setContext(session, ctx);
			} catch (MatrixException e1) {
				e1.printStackTrace();
				throw new ServiceKeyException("ERROR FRAMEWORK SETTING CONTEXT.", e1);
			}
			// This route hands the raw Cookie header to setRequestCookie, whereas
			// checkAuthentication keeps it as custom data under "requestCookie".
			String cookie = req.getHeader(sCOOKIE);

			if (cookie != null) {
				try {
					ctx.setRequestCookie(cookie);
				} catch (MatrixException e) {
					e.printStackTrace();
					throw new ServiceKeyException("ERROR  SETTING COOKIE.", e);
				}
			}

		}

		if (_monitor.isTracing(1)) {
			_monitor.traceUnindent();
			_monitor.traceText("< Exit GetContextFromCredentialSet.");
		}
		return ctx;

	}

	/**
	 * Builds one credential map in this order: the given creds, then request properties under
	 * "HttpServletRequest.*" keys, then every header by name, then every cookie by name. Later
	 * puts overwrite earlier ones, so a cookie named "user" replaces the "user" credential. Any
	 * exception while building or connecting is traced and swallowed. The result is null when
	 * connect gives no user unless keepCtx is set. getSession(false) creates no session, so
	 * session may be null here.
	 */
	private static Context checkAuthentication(HttpServletRequest req, Map creds, String serverHost, boolean keepCtx)
			throws MatrixException {
		if (_monitor.isTracing(0)) {
			_monitor.traceText("> Wrapped ServletUtil.getNewContext(req, map -of size " + creds.size() + "- serverhost=" + serverHost + " keepCtx=" + keepCtx
					+ ")");
		}

		HttpSession session = req.getSession(false);

		Context ctx = null;
		String userName = null;
		String pwd = null;
		try {
			Map map = new HashMap();

			if ((creds != null) && (creds.size() > 0)) {

				Set set = creds.keySet();
				for (Iterator iterator = set.iterator(); iterator.hasNext();) {
					String cred = (String) iterator.next();
					map.put(cred, creds.get(cred));
					if (_monitor.isTracing(1)) {
						// Only the value under "password" is masked in the trace; every other
						// credential is shown as is.
						Object shownValue = "password".equals(cred) ? "****" : creds.get(cred);
						_monitor.traceText(">add credential \"" + cred + "\" = \"" + shownValue + "\")");
					}

				}
			}
			map.put("HttpServletRequest.remoteUser", req.getRemoteUser());
			map.put("HttpServletRequest.authType", req.getAuthType());
			map.put("HttpServletRequest.method", req.getMethod());
			map.put("HttpServletRequest.URI", req.getRequestURI());
			map.put("HttpServletRequest.protocol", req.getProtocol());
			map.put("HttpServletRequest.pathInfo", req.getPathInfo());
			// Numbers are stored as strings; an unknown content length is -1 in the servlet API
			// and is stored as "-1".
			map.put("HttpServletRequest.contentLength", "" + req.getContentLength());
			map.put("HttpServletRequest.contentType", req.getContentType());
			map.put("HttpServletRequest.serverName", req.getServerName());
			map.put("HttpServletRequest.serverPort", "" + req.getServerPort());
			map.put("HttpServletRequest.remoteAddr", req.getRemoteAddr());
			map.put("HttpServletRequest.remoteHost", req.getRemoteHost());
			map.put("HttpServletRequest.scheme", req.getScheme());
			// String concatenation turns a missing principal into the text "null" rather than a
			// null value.
			map.put("HttpServletRequest.userPrincipal", "" + req.getUserPrincipal());
			Enumeration h = req.getHeaderNames();
			while (h.hasMoreElements()) {
				String str = (String) h.nextElement();
				map.put(str, req.getHeader(str));
			}

			Cookie cookies[] = req.getCookies();
			if (cookies != null) {
				for (int i = 0; i < cookies.length; i++) {
					map.put(cookies[i].getName(), cookies[i].getValue());
				}
			}

			ctx = new Context(serverHost);
			ctx.setLocale(Framework.getLocale(req.getHeader("Accept-Language")));
			ctx.setLanguage(req.getHeader("Accept-Language"));
			ctx.setTimezone(req.getHeader("mx-timezone"));
			ctx.setCredentials(map);

			if (session != null) {
				String sessionID = session.getId();
				ctx.setSessionId(sessionID);
			}

			_monitor.traceText("Before Context.connect()");

			ctx.connect();

			userName = ctx.getUser();

			_monitor.traceText("After Context.connect()");

		} catch (Exception ex) {
			if (_monitor.isTracing(1)) {
				_monitor.traceText("ctx operation exception raised : no external authentication ...continue");
			}
		}

		// userName stays null when anything above threw, and is empty when connect succeeded
		// without producing a user.
		if ((userName == null) || (userName.length() == 0)) {
			// With keepCtx true the context survives but its credentials are cleared before it is
			// stored and returned.
			if ((keepCtx) && (ctx != null)) {
				ctx.setCredentials(null);
			} else {
				if (_monitor.isTracing(1)) {
					_monitor.traceText("Context operation gave no user : no external authentication ...Exit");
				}
				return null;
			}
		}

		// Here external authentication gave a user, or the context is kept anyway.
		Framework.setContext(session, ctx);

		String cookie = req.getHeader(sCOOKIE);
		if (cookie != null) {
			ctx.setCustomData("requestCookie", cookie);
		}

		return ctx;
	}

	/**
	 * Returns null for any credential set.
	 */
	@Override
	public String getAuthenticatedUser(CredentialSet credentialSet) throws ServiceKeyException {
		return null;
	}

	/**
	 * Returns null for any ServiceKey.
	 */
	@Override
	public String getAuthenticatedUser(ServiceKey sk) throws ServiceKeyException {
		return null;
	}

	/**
	 * Prints one entry per credential to standard output, with a name column as wide as the
	 * longest name: names "user" and "password" give maxLen 8, so "%Xs" becomes "%8s" and "user"
	 * is right-aligned. The format has no line separator, so all entries print on one line; an
	 * empty list prints nothing.
	 */
	private void displayCredentials(List<Credential> listCred) {

		String FMT = "\t[\"%Xs\"] = [ \"%s\" ]";
		String X = "X";
		int maxLen = 0;

		for (ListIterator iterator = listCred.listIterator(); iterator.hasNext();) {

			int len = ((Credential) iterator.next()).getName().length();
			maxLen = Math.max(maxLen, len);
		}

		// Width of the name column is the longest credential name.
		FMT = FMT.replaceFirst(X, Integer.toString(maxLen));
		for (ListIterator iterator = listCred.listIterator(); iterator.hasNext();) {
			Credential cr = ((Credential) iterator.next());
			System.out.format(FMT, cr.getName(), cr.getValue());
		}
	}

	/**
	 * Sorts each credential into same, diff or inputOnly by comparing it with credMap on name and
	 * value. When credMap is null nothing is recorded. It returns 0 in every case.
	 */
	private int processCredentials(Map credMap, List<Credential> listCred) {

		boolean bMapHasContent = (credMap != null);

		for (ListIterator iterator = listCred.listIterator(); iterator.hasNext();) {
			Credential cr = (Credential) iterator.next();
			String key = cr.getName();
			String value = cr.getValue();
			if (bMapHasContent) {
				boolean isInMap = credMap.containsKey(key);
				if (isInMap) {
					String value2 = (String) credMap.get(key);
					if (value.equals(value2)) {
						if (same == null) {
							same = new ArrayList();
						}
						same.add(cr);
					} else {
						if (diff == null) {
							diff = new ArrayList();
						}
						diff.add(cr);
					}
				} else {
					if (inputOnly == null) {
						inputOnly = new ArrayList();
					}
					inputOnly.add(cr);
				}
			}
		}

		return 0;
	}

	/**
	 * Compares the set's credentials with the context's credential map and fails with SK_01_01 on
	 * any name present in both with different values. New authentication credentials are added
	 * only when fillContext is true, but new applicative ones are always put into the map. The map
	 * is written back to the context's session only when fillContext is true.
	 */
	private void checkContextWithWSCredentials(Context ctx, CredentialSet credentialSet, boolean fillContext) throws ServiceKeyException {
		_monitor.traceText(">checkContextWithWSCredentials (ctx,CS," + ((fillContext) ? "TRUE" : "FALSE"));
		this._addFMT = " web service credential [\"%1\"] = \"%2\" not already in context.Add it";
		this._badFMT = " web service credential [\"%1\"] = \"%2\" already in context, with different value \"%3\"";
		_monitor.traceText(">get context credentials");
		// Retreive credentials from context
		Map ctxCredentials = ctx.getCredentials();
		// A context with no credentials is treated as an empty map, so every credential counts as
		// new.
		if (ctxCredentials == null) {
			_monitor.traceText("credentials from ctx null: initialize a map");
			ctxCredentials = new HashMap();
		}

		List authenticationCredentials = credentialSet.getAuthenticationCredentials();
		List applicativeCredentials = credentialSet.getApplicativeCredentials();
		String value = null;

		// Compare the ServiceKey Credential Set with the context credentials.

		if (authenticationCredentials != null) {

			for (Iterator iterator = authenticationCredentials.iterator(); iterator.hasNext();) {

				Credential curCred = (Credential) iterator.next();
				String name = curCred.getName();
				value = curCred.getValue();
				boolean isEncoded = curCred.isEncoded();
				if (isEncoded) {
					// Encoded authentication values are decoded here with Base64Utils before
					// comparison, so a context holding the decoded value matches.
					value = new String(Base64Utils.decode(value));
				}
				if (!ctxCredentials.containsKey(name)) {
					// Authentication values are always masked in these traces; the applicative
					// loop below prints names and values as they are.
					String msg1 = this._addFMT.replace("%1", name).replace("%2", "********");
					if (_monitor.isTracing(1)) {
						_monitor.traceText(msg1);
					}
					if (fillContext) {
						ctxCredentials.put(name, value);
					}
				} else {
					String ctxValue = (String) ctxCredentials.get(name);
					if (!ctxValue.equals(value)) {
						String msg = "Error :" + this._badFMT.replace("%1", name).replace("%2", "********").replace("%3", "********");
						if (_monitor.isTracing(1)) {
							_monitor.traceText(msg);
						}
						throw new ServiceKeyException("SK_01_01: CREDENTIALS/CONTEXT CHECK ERROR.");
					} else {
						String msg1 = this._addFMT.replace("%1", name).replace("%2", "********");
						if (_monitor.isTracing(1)) {
							_monitor.traceText(msg1);
						}
					}
				}
			}

		}

		if (applicativeCredentials != null) {

			for (Iterator iterator = applicativeCredentials.iterator(); iterator.hasNext();) {

				Credential curCred = (Credential) iterator.next();
				String name = curCred.getName();
				// Applicative values are compared as given, with no Base64 decoding.
				value = curCred.getValue();

				if (!ctxCredentials.containsKey(name)) {
					String msg1 = this._addFMT.replace("%1", name).replace("%2", value);
					if (_monitor.isTracing(1)) {
						_monitor.traceText(msg1);
					}
					ctxCredentials.put(name, value);
				} else {
					String ctxValue = (String) ctxCredentials.get(name);
					if (!ctxValue.equals(value)) {
						String msg = "Error :" + this._badFMT.replace("%1", name).replace("%2", value).replace("%3", ctxValue);
						if (_monitor.isTracing(1)) {
							_monitor.traceText(msg);
						}
						throw new ServiceKeyException("SK_01_01: CREDENTIALS/CONTEXT CHECK ERROR.");
					} else {
						String msg1 = this._addFMT.replace("%1", name).replace("%2", value);
						if (_monitor.isTracing(1)) {
							_monitor.traceText(msg1);
						}

					}
				}
			}

		}

		// Without fillContext the comparison still fails on conflicts, and the map is not written
		// back to the context's session.
		if (fillContext) {
			_monitor.traceText("fill the ctx.getSession with filled credentials map");
			ctx.getSession().setCredentials(ctxCredentials);
		}

		String user = ctx.getUser();

		_monitor.traceText("Context user is : " + user);

	}


}
