/*
 * Builds a connected server Context for a web-service request whose credential set has the ID
 * "CLOUDLOGIN". getContextFromCredentialSet merges the set's decoded credentials into one map,
 * then tries three things in order: reuse the context already stored in the HTTP session, call
 * checkAuthentication (credentials plus request data, headers, cookies and parameters, then
 * connect), and finally connect with the map's "user" and "password". An IChecker obtained from a
 * factory, when available, is called before and after each connect. The remaining private helpers
 * compare a credential set or list against a context's credential map, and processCredentials
 * records its results in instance-level lists.
 */
package com.calnera.infra.ws.keymgt.v2.impl.ev6;

import com.lanvebex.security.login.itf.IChecker;
import com.lanvebex.security.login.itf.ICheckerFactory;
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
import java.util.HashSet;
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
 * Keeps per-instance state: the comparison lists filled by processCredentials and the message
 * templates set by checkContextWithWSCredentials, so calls on one instance share them.
 */
public class CloudServiceKeyChecker implements IServiceKeyChecker {
	/**
	 * Name of the request header whose raw value is copied onto the context after it is stored in
	 * the session.
	 */
	private final static String sCOOKIE = "Cookie"; //$NON-NLS-1$
	private final static String MTV6LOGIN = "MTV6LOGIN"; //$NON-NLS-1$
	private final static String OnlineInstance = "OnlineInstance"; //$NON-NLS-1$

	/**
	 * Shared by all instances; each trace block is guarded by isTracing with a numeric level,
	 * except a few unconditional traceText calls.
	 */
	private static CATIMonitor _monitor = CATMonitorManager.get("V2ServiceKey"); //$NON-NLS-1$
	private List<Credential> ctxOnly = null;
	/**
	 * Credentials whose value equals the context map's value; created on first use and never
	 * reset, so entries accumulate across processCredentials calls.
	 */
	private List<Credential> same = null;
	/**
	 * Credentials whose name is in the context map but whose value differs.
	 */
	private List<Credential> diff = null;
	/**
	 * Credentials whose name is absent from the context map.
	 */
	private List<Credential> inputOnly = null;

	/**
	 * Passed to every new Context; stays empty when the no-argument constructor is used.
	 */
	private String _remoteServerURI = ""; //$NON-NLS-1$

	/**
	 * Templates with %1, %2 and %3 placeholders filled by String.replace; reassigned on every
	 * checkContextWithWSCredentials call.
	 */
	private String _addFMT;
	private String _badFMT;
	private String _sameFMT;

	public CloudServiceKeyChecker(final String remoteServerURI) {
		_remoteServerURI = remoteServerURI;
	}

	public CloudServiceKeyChecker() {
	}

	/**
	 * All three getAuthenticatedUser variants return null, so no user name is ever obtained
	 * through this checker.
	 */
	@Override
	public String getAuthenticatedUser(final CredentialSet cs)
			throws ServiceKeyException {
		return null;
	}

	public String getAuthenticatedUser() throws ServiceKeyException {
		return null;
	}

	/**
	 * Throws ServiceKeyException when the request is missing, the set ID is not "CLOUDLOGIN", the
	 * context cannot be created, checked, connected or stored, or no "user" credential exists for
	 * the final fallback.
	 */
	@Override
	public Context getContextFromCredentialSet(final CredentialSet credentialSet)
			throws ServiceKeyException {

		if (_monitor.isTracing(1)) {
			_monitor.traceText(">GetContextFromCredentialSet."); //$NON-NLS-1$
			_monitor.traceIndent();
		}

		// Everything below reads the session, headers and cookies from this request, so a set
		// without one is rejected immediately.
		final HttpServletRequest r = (HttpServletRequest) credentialSet
				.getRequest(); // Get the WS Service internal Request/ Work only on specific WS mode.
		if (r == null) {
			if (_monitor.isTracing(1)) {
				_monitor.traceText("SK_03_01: INTERNAL REQUEST NOT FOUND."); //$NON-NLS-1$
			}
			throw new ServiceKeyException(
					"SK_03_01: INTERNAL REQUEST NOT FOUND."); //$NON-NLS-1$
		}

		// Is Context already existing ?
		final boolean isLoggedIn = Framework.isLoggedIn(r);
		Context existingCtx = Framework.getMainContext(r.getSession());

		if (_monitor.isTracing(2)) {
			final String sIsLoggedIn = isLoggedIn ? "YES" : "NO"; //$NON-NLS-1$ //$NON-NLS-2$
			_monitor.traceText(">IsLoggedIn =\"" + sIsLoggedIn + "\""); //$NON-NLS-1$ //$NON-NLS-2$
		}

		HttpSession session = null;

		// The ID check comes after reading the session context but before reusing it, so a set
		// with another ID is rejected even when a session context exists.
		if (!credentialSet.getID().equals("CLOUDLOGIN")) { //$NON-NLS-1$
			throw new ServiceKeyException(
					"ERROR : WRONG CREDENTIAL SET ID FOR CURRENT CHECKER."); //$NON-NLS-1$
		}

		String strCookie = null;

		Context c = null;

		// Credential name to value. Applicative credentials are put after authentication ones, so
		// a shared name keeps the applicative value; null values are skipped and encoded values
		// are Base64-decoded into a String with the platform default charset.
		final Map m = new HashMap();

		List svcCredentialList = credentialSet
				.getAuthenticationCredentials();
		List appCredentialList = credentialSet
				.getApplicativeCredentials();

		if (svcCredentialList != null) {
			final ListIterator lite = svcCredentialList.listIterator();
			while (lite.hasNext()) {
				final Credential cred = (Credential) lite.next();

				final String key = cred.getName();
				String value = cred.getValue();

				if (value != null) {
					if (cred.isEncoded()) {
						value = new String(B64Utils.decode(value));
					}
					m.put(key, value);
				}

			}
		}

		if (appCredentialList != null) {
			final ListIterator lite = appCredentialList.listIterator();
			while (lite.hasNext()) {
				final Credential cred = (Credential) lite.next();

				final String key = cred.getName();
				String value = cred.getValue();

				if (value != null) {
					if (cred.isEncoded()) {
						value = new String(B64Utils.decode(value));
					}
					m.put(key, value);
				}

			}
		}

		// A factory failure is only printed; chk then stays null and both connect hooks are
		// skipped on every path below.
		IChecker chk = null;
		try {
			chk = ICheckerFactory
					.getIChecker("CLOUDLOGIN"); //$NON-NLS-1$
		} catch (final Exception e) {
			e.printStackTrace();
		}

		// A session context is returned without connecting it. When it is unconnected and has no
		// user, the map's non-empty "user" is copied in, and "password" is copied only under that
		// same non-empty-user condition.
		if (existingCtx != null) { // Context Pre-existing 
			if (_monitor.isTracing(2)) {
				_monitor.traceText(">Context already exists ."); //$NON-NLS-1$
			}
			if (!existingCtx.isConnected()) {
				// No ctx used it for now. 
				if (_monitor.isTracing(2)) {
					_monitor.traceText(">Context Not Connected."); //$NON-NLS-1$
				}
				final boolean bnoUser = existingCtx.getUser() == null
						|| existingCtx.getUser().length() == 0;
				if (bnoUser) {
					// not yet any alternatives
					if (_monitor.isTracing(2)) {

						_monitor
								.traceText(">No user in the context. Try to get user from credential set..."); //$NON-NLS-1$
					}
					final String sUsr = (String) m.get("user");
					if (sUsr != null && sUsr.length() > 0) {
						existingCtx.setUser(sUsr);
					}

					final String sPwd = (String) m.get("password");
					if (sUsr != null && sUsr.length() > 0) {
						existingCtx.setPassword(sPwd);
					}
				}

			} else {
				// context.. should already have been managed by prior usage
				if (_monitor.isTracing(2)) {
					_monitor.traceText(">Context connected... return it."); //$NON-NLS-1$
				}
			}

			return existingCtx;
		}

		if (_monitor.isTracing(2)) {

			_monitor
					.traceText(">No context available .Get Context in case of external authentication (Call ServletUtil Wrapper ... "); //$NON-NLS-1$
			_monitor.traceIndent();
		}

		//Try first external authentication....
		try {
			// keepCtx is false, so checkAuthentication returns null rather than an unauthenticated
			// context; connect errors are swallowed inside it, and only a MatrixException from
			// storing the context reaches this catch.
			c = checkAuthentication(r, m, _remoteServerURI, false, chk);
		} catch (final MatrixException e2) {
			e2.printStackTrace();
			throw new ServiceKeyException("ERROR FRAMEWORK SETTING CONTEXT.", e2); //$NON-NLS-1$
		}

		if (_monitor.isTracing(2)) {
			_monitor.traceUnindent();
			_monitor
					.traceText(">After checkAuthentication call (clone of ServletUtil.authenticate "); //$NON-NLS-1$
		}
		// Non-null means checkAuthentication connected with a non-empty user and has already
		// stored the context in the session.
		if (c != null) { // External Authentication Test Success 
			if (_monitor.isTracing(2)) {
				_monitor
						.traceText(">Context not null : external auth. should have done the job."); //$NON-NLS-1$
			}

			final String u = c.getUser();
			if (_monitor.isTracing(2)) {
				_monitor.traceText(" Ctx USER is : " + u); //$NON-NLS-1$
			}
			if (_monitor.isTracing(2)) {
				_monitor
						.traceText("Context ok. Return it."); //$NON-NLS-1$
			}
			// can keep it
			return c;

		} // External Authentication Test is a failure ( c == null)

		// Internally check authentication in case of TAD authentication

		if (_monitor.isTracing(2)) {
			_monitor
					.traceText("> External authentication test failed : Create a context with internal authentication mode."); //$NON-NLS-1$
		}
		// Create the context, set context locale, language and timezone

		try {
			// Fallback context gets the same locale, language and timezone setup as in
			// checkAuthentication, but no credential map.
			c = new Context(_remoteServerURI);
			c.setLocale(Framework.getLocale(r.getHeader("Accept-Language")));
			c.setLanguage(r.getHeader("Accept-Language"));
			c.setTimezone(r.getHeader("mx-timezone"));
		} catch (final MatrixException e1) {
			e1.printStackTrace();
			throw new ServiceKeyException("ERROR CREATING CONTEXT.",e1); //$NON-NLS-1$
		}

		if (_monitor.isTracing(2)) {
			_monitor
					.traceText(">Getting user/pwd from context credential set."); //$NON-NLS-1$
		}

		// User is mandatory for this path, while a missing password is simply not set.
		final String sTADuser = (String) m.get("user");
		final String sTADpwd = (String) m.get("password");

		_monitor.traceText(">CredentialSet user=" + sTADuser); //$NON-NLS-1$
		_monitor.traceText(">CredentialSet pwd=" + sTADuser); //$NON-NLS-1$

		_monitor.traceText(">Setting user and pwd into context."); //$NON-NLS-1$

		if (sTADuser == null) {
			// No credential given
			throw new ServiceKeyException(
					"Internal Authentication Mode : User credential is NULL"); //$NON-NLS-1$
		} else {
			// All set, restore the user/password for context connect.
			if (sTADuser != null)
				c.setUser(sTADuser);
			if (sTADpwd != null)
				c.setPassword(sTADpwd);
		}

		// Validated before the hooks and connect run; a false result ends the call with SK_00_06.
		if (!c.checkContext()) {
			if (_monitor.isTracing(2)) {
				_monitor
						.traceText(" ctx.checkContext() is \"KO\""); //$NON-NLS-1$
			}

			throw new ServiceKeyException(
					"SK_00_06: CONTEXT CHECK ERROR."); //$NON-NLS-1$
		} else {
			if (_monitor.isTracing(2)) {
				_monitor
						.traceText(" ctx.checkContext() is \"OK\""); //$NON-NLS-1$
			}
		}

		// Hooks receive true here and false in checkAuthentication, distinguishing the two connect
		// paths. A failure whose message contains "License" becomes SK_00_08 with its cause; any
		// other becomes SK_00_05 without it.
		try {
			if (chk != null) {
				chk.onBeforeConnect(c, r, m, true);
			}
			c.connect();

			if (chk != null) {
				chk.onAfterConnect(c, r, m, true);
			}

		} catch (final Exception e1) {
			e1.printStackTrace();
			if (e1.getMessage() != null && e1.getMessage().contains("License")) {
				throw new ServiceKeyException("SK_00_08: LICENSE ERROR - CONTEXT CONNECT FAILED.", e1) ; //$NON-NLS-1$
			} else throw new ServiceKeyException("SK_00_05: CONTEXT CONNECT ERROR."); //$NON-NLS-1$
		}

		if (_monitor.isTracing(2)) {
			_monitor
					.traceText(">Context with internal authentication connected."); //$NON-NLS-1$
		}
		// getSession() returns the existing session or creates one, so the context is tied to a
		// session id before being stored.
		session = r.getSession();

		if (session != null) {
			c.setSessionId(session.getId());
		}

		// Keep context for session => who cares will remove it later.
		try {
			// Stored in the session so the next call on the same session takes the reuse branch at
			// the top.
			Framework.setContext(session, c);
		} catch (final MatrixException e1) {
			e1.printStackTrace();
			throw new ServiceKeyException("ERROR FRAMEWORK SETTING CONTEXT.", e1); //$NON-NLS-1$
		}

		// The raw Cookie header is given to the context; a failure is rethrown rather than
		// ignored.
		strCookie = r.getHeader(sCOOKIE);
		if (strCookie != null) {
			try {
				c.setRequestCookie(strCookie);
			} catch (final MatrixException e) {
				e.printStackTrace();
				throw new ServiceKeyException("ERROR  SETTING COOKIE.", e);
			}
		}

		if (_monitor.isTracing(1)) {
			_monitor.traceUnindent();
			_monitor.traceText("< Exit GetContextFromCredentialSet."); //$NON-NLS-1$
		}

		return c;

	}

	/**
	 * Returns a connected context stored in the session when connect yields a non-empty user.
	 * Otherwise it returns null, unless keepCtx is true and a context was created, in which case
	 * its credentials are cleared and it is still stored and returned. Any exception during
	 * building or connecting is swallowed.
	 */
	private static Context checkAuthentication(final HttpServletRequest r,
			final Map m, final String serverURL, final boolean keepCtx,
			final IChecker chk) throws MatrixException {

		if (_monitor.isTracing(0)) {
			_monitor
					.traceText("> Wrapped ServletUtil.getNewContext(req, map -of size -" + m.size() + " serverhost=" + serverURL+ " keepCtx=" + keepCtx + ")" ); //$NON-NLS-1$
		}

		Context c = null;
		// Does not create a session; when none exists, no session id is set on the context.
		final HttpSession session = r.getSession(false);
		String user = null;

		try {
			// Copy, so the caller's map is not altered; the hooks still receive the original map
			// m.
			Map newMap = new HashMap();
			if (m != null && m.size() > 0) {
				for (final Iterator iterator = m.keySet().iterator(); iterator.hasNext(); ) {
					final String key = (String) iterator.next();
					newMap.put(key, m.get(key));
					if (_monitor.isTracing(1))
						_monitor.traceText(">add credential \"" + key + "\" = \"" + ("password".equals(key) ? "********" : m.get(key)) + "\")"); //$NON-NLS-1$

				}
			}

			// push request info into context map
			newMap.put("HttpServletRequest.remoteUser", r.getRemoteUser()); //$NON-NLS-1$
			newMap.put("HttpServletRequest.authType", r.getAuthType()); //$NON-NLS-1$
			newMap.put("HttpServletRequest.method", r.getMethod()); //$NON-NLS-1$
			newMap.put("HttpServletRequest.URI", r.getRequestURI()); //$NON-NLS-1$
			newMap.put("HttpServletRequest.protocol", r.getProtocol()); //$NON-NLS-1$
			newMap.put("HttpServletRequest.pathInfo", r.getPathInfo()); //$NON-NLS-1$
			newMap.put("HttpServletRequest.contentLength", "" //$NON-NLS-1$
					+ r.getContentLength());
			newMap.put("HttpServletRequest.contentType", r.getContentType()); //$NON-NLS-1$
			newMap.put("HttpServletRequest.serverName", r.getServerName()); //$NON-NLS-1$
			newMap.put("HttpServletRequest.serverPort", "" + r.getServerPort()); //$NON-NLS-1$ //$NON-NLS-2$
			newMap.put("HttpServletRequest.remoteAddr", r.getRemoteAddr()); //$NON-NLS-1$
			newMap.put("HttpServletRequest.remoteHost", r.getRemoteHost()); //$NON-NLS-1$
			newMap.put("HttpServletRequest.scheme", r.getScheme()); //$NON-NLS-1$
			newMap.put("HttpServletRequest.userPrincipal", "" //$NON-NLS-1$
					+ r.getUserPrincipal());
			// credential set and request info entries are not replaced by headers, cookies or parameters
			final Set reservedKeys = new HashSet(newMap.keySet());
			Enumeration e = r.getHeaderNames();
			while (e.hasMoreElements()) {
				final String key = (String) e.nextElement();
				if (!reservedKeys.contains(key)) {
					newMap.put(key, r.getHeader(key));
				}
			}
			// getCookies returns null when the request carries no cookies.
			final Cookie[] cookies = r.getCookies();
			if (cookies != null)
				for (int i = 0; i < cookies.length; i++) {
					if (!reservedKeys.contains(cookies[i].getName())) {
						newMap.put(cookies[i].getName(), cookies[i].getValue());
					}
				}

			e = r.getParameterNames();
			if (e != null) {
				while (e.hasMoreElements()) {
					final String key = (String) e.nextElement();
					if (!reservedKeys.contains(key)) {
						newMap.put(key, r.getParameter(key));
					}
				}
			}

			// An exception after this line leaves c non-null but with no user, which matters for
			// the keepCtx branch below.
			c = new Context(serverURL);

			c.setLocale(Framework.getLocale(r.getHeader("Accept-Language")));
			c.setLanguage(r.getHeader("Accept-Language"));
			c.setTimezone(r.getHeader("mx-timezone"));

			// set context credentials
			c.setCredentials(newMap);

			if (session != null) {
				c.setSessionId(session.getId());
			}

			_monitor.traceText("Before connecting Context step.");

			if (chk != null) {
				chk.onBeforeConnect(c, r, m, false);
			}

			_monitor.traceText("Connecting Context");

			c.connect();

			_monitor.traceText("After connecting Context");

			if (chk != null) {
				chk.onAfterConnect(c, r, m, false);
			}

			// Assigned only after connect and the after-hook succeed; any exception leaves user
			// null.
			user = c.getUser();
			_monitor.traceText(">>>Context is connected");

		} catch (final Exception e2) {
			// Exception details appear only at tracing level 2 and above; otherwise the failure
			// leaves no trace.
			if (_monitor.isTracing(2)) {
				_monitor
						.traceText("ctx operation exception raised : Exception message is : "); //$NON-NLS-1$

				_monitor.traceText("\t" + e2.getMessage());

				_monitor.traceText("\t the Stack Trace is : ");

				e2.printStackTrace();

				_monitor
						.traceText("********************* WARNING ****************************"); //$NON-NLS-1$

				_monitor
						.traceText("* NORMAL BEHAVIOR if internal authentication mode ON.    *"); //$NON-NLS-1$
				_monitor
						.traceText("* WRONG  BEHAVIOR if external authentication mode ON     *"); //$NON-NLS-1$
				_monitor
						.traceText("**********************************************************"); //$NON-NLS-1$

			}
		}

		// Example: connect throws with keepCtx false, so null is returned and the caller tries
		// internal authentication. With keepCtx true and a created context, credentials are
		// dropped and the context is persisted anyway; with keepCtx true but no context, null is
		// returned.
		if (user == null || user.length() == 0) {

			if (keepCtx && c != null) {
				// keep the context but drop its credentials
				c.setCredentials(null);
			}
			else return null;
		}

		// Persist the current context
		Framework.setContext(session, c);

		// Unlike the internal path, the cookie is kept as custom data under "requestCookie"
		// instead of via setRequestCookie.
		String strCookie = r.getHeader(sCOOKIE);
		if (strCookie != null) {
			c.setCustomData("requestCookie",strCookie);
		}

		return c;
	}

	/**
	 * Compares each credential with the context's credential map: a missing name is added
	 * (authentication ones only when bFill), an equal value passes, and a different value throws
	 * SK_01_01. The map is written back to the context's session only when bFill is true.
	 */
	private void checkContextWithWSCredentials(final Context c, final CredentialSet cs,
			final boolean bFill) throws ServiceKeyException {
		_monitor.traceText(">checkContextWithWSCredentials (ctx,CS," + (bFill ? "TRUE" : "FALSE")); //$NON-NLS-1$
		_addFMT = " web service credential [\"%1\"] = \"%2\" not already in context.Add it"; //$NON-NLS-1$
		_badFMT = " web service credential [\"%1\"] = \"%2\" already in context, with different value \"%3\""; //$NON-NLS-1$ 
		_sameFMT = " web service credential [\"%1\"] = \"%2\" already in context, with same value."; //$NON-NLS-1$

		_monitor.traceText(">get context credentials"); //$NON-NLS-1$
		// A null map is replaced with a new empty one, so every credential then counts as missing.
		Map ctxCredentials = c.getCredentials();
		if (ctxCredentials == null) {
			_monitor.traceText("credentials from ctx null: initialize a map"); //$NON-NLS-1$
			ctxCredentials = new HashMap();
		}

		List svcCredentialList = cs.getAuthenticationCredentials();
		List appCredentialList = cs.getApplicativeCredentials();

		if (svcCredentialList != null) {
			final ListIterator lite = svcCredentialList.listIterator();
			while (lite.hasNext()) {
				final Credential cred = (Credential) lite.next();

				final String key = cred.getName();
				String value = cred.getValue();
				// Decoded with Base64Utils here, unlike the B64Utils decode used when building the
				// map in getContextFromCredentialSet; the mask "********" hides these values in
				// traces.
				if (cred.isEncoded()) {
					value = new String(Base64Utils.decode(value));
				}

				if (!ctxCredentials.containsKey(key)) {
					if (_monitor.isTracing(3)) {
						_monitor.traceText(_addFMT.replace("%1", key).replace("%2", "********")); //$NON-NLS-1$ //$NON-NLS-2$
					}
					if (bFill) {
						ctxCredentials.put(key, value);
					}
					continue;
				}

				// Example: context holds "user" = "a" and the set sends "user" = "b", so the call
				// throws before later credentials are examined.
				final String ctxValue = (String) ctxCredentials.get(key);
				if (!ctxValue.equals(value)) {
					final String smsg = "Error :" //$NON-NLS-1$
							+ _badFMT.replace("%1", key).replace("%2", "********").replace("%3", "********"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					if (_monitor.isTracing(3)) {
						_monitor.traceText(smsg);
					}
					throw new ServiceKeyException("SK_01_01: CREDENTIALS/CONTEXT CHECK ERROR."); //$NON-NLS-1$
				}
				if (_monitor.isTracing(3)) {
					_monitor.traceText(_addFMT.replace("%1", key).replace("%2", "********")); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}

		if (appCredentialList != null) {
			final ListIterator lite = appCredentialList.listIterator();
			while (lite.hasNext()) {
				final Credential cred = (Credential) lite.next();

				final String key = cred.getName();
				// Applicative values are compared as given, without decoding, and appear unmasked
				// in traces.
				final String value = cred.getValue();

				if (!ctxCredentials.containsKey(key)) {
					if (_monitor.isTracing(3)) {
						_monitor.traceText(_addFMT.replace("%1", key).replace("%2", value)); //$NON-NLS-1$ //$NON-NLS-2$
					}
					ctxCredentials.put(key, value);
					continue;
				}

				final String ctxValue = (String) ctxCredentials.get(key);
				if (!ctxValue.equals(value)) {
					final String smsg = "Error :" //$NON-NLS-1$
							+ _badFMT.replace("%1", key).replace("%2", value).replace("%3", ctxValue); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					if (_monitor.isTracing(3)) {
						_monitor.traceText(smsg);
					}
					throw new ServiceKeyException("SK_01_01: CREDENTIALS/CONTEXT CHECK ERROR."); //$NON-NLS-1$
				}
				if (_monitor.isTracing(3)) {
					_monitor.traceText(_addFMT.replace("%1", key).replace("%2", value)); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}

		if (bFill) {
			_monitor.traceText("fill the ctx.getSession with filled credentials map"); //$NON-NLS-1$
			c.getSession().setCredentials(ctxCredentials);
		}
		_monitor.traceText("Context user is : " + c.getUser()); //$NON-NLS-1$
	}

	/**
	 * Prints to standard output, padding names to the longest name. Example: names "user" and
	 * "password" give width 8 and the format "\t[\"%8s\"] = [ \"%s\" ]"; the format contains no
	 * line separator, so entries print on one line. An empty list prints nothing.
	 */
	private void displayCredentials(final List<Credential> credentials) {
		final String format = "\t[\"%Xs\"] = [ \"%s\" ]"; //$NON-NLS-1$
		final String widthMarker = "X"; //$NON-NLS-1$

		// width of the name column is the longest credential name
		int maxLength = 0;
		final ListIterator lite = credentials.listIterator();
		while (lite.hasNext()) {
			maxLength = Math.max(maxLength, ((Credential) lite.next()).getName().length());
		}

		// replaceFirst replaces only the first "X", which is the width marker inside "%Xs".
		final String lineFormat = format.replaceFirst(widthMarker, Integer.toString(maxLength));
		final ListIterator lite2 = credentials.listIterator();
		while (lite2.hasNext()) {
			final Credential cred = (Credential) lite2.next();
			System.out.format(lineFormat, cred.getName(), cred.getValue());
		}
	}

	/**
	 * Sorts each credential into same, diff or inputOnly by comparing it with ctxMap; a null
	 * ctxMap records nothing. Example: ctxMap {"user":"a"} and credentials user=a, lang=en put
	 * user in same and lang in inputOnly. The return value is always 0.
	 */
	private int processCredentials(final Map ctxMap, final List<Credential> credentials) {
		final boolean hasCtxMap = ctxMap != null;
		final ListIterator lite = credentials.listIterator();
		while (lite.hasNext()) {
			final Credential cred = (Credential) lite.next();

			final String key = cred.getName();
			final String value = cred.getValue();

			if (hasCtxMap) {
				if (ctxMap.containsKey(key)) {
					if (value.equals((String) ctxMap.get(key))) {
						if (same == null) {
							same = new ArrayList<Credential>();
						}
						same.add(cred);
						continue;
					}
					if (diff == null) {
						diff = new ArrayList<Credential>();
					}
					diff.add(cred);
					continue;
				}
				if (inputOnly == null) {
					inputOnly = new ArrayList<Credential>();
				}
				inputOnly.add(cred);
			}
		}
		return 0;
	}

	@Override
	public String getAuthenticatedUser(final ServiceKey sk)
			throws ServiceKeyException {
		return null;
	}
}
