/*
 * Resolves a service key into a database Context or a credential table, choosing the path by the
 * key's first character. A '0' key is a V1 key handled through the PLM key black box. A '1' key is
 * a V2 key that must match the key stored in the caller's HTTP session. V1 keys yield a new,
 * unconnected Context built from stored machine, port and path credentials, from the remote server
 * URI, or as a local default; V2 keys yield the session's frame Context after connect() is
 * attempted. getCredentialsFromKey calls getContextFromKey to validate V2 keys, then reads the
 * CredentialSet kept in the session under the key value plus "_creds".
 */
package com.calnera.infra.ws.keymgt.v2;

import com.calnera.infra.ws.keymgt.Credential;
import com.calnera.infra.ws.keymgt.PLMKeyBlackBoxFactory;
import com.calnera.infra.ws.keymgt.def.CredentialsType;
import com.calnera.infra.ws.keymgt.exceptions.PLMKeyException;
import com.calnera.infra.ws.keymgt.itf.IPLMKeyBlackBox;
import com.calnera.infra.ws.keymgt.v2.exceptions.ServiceKeyException;
import com.calnera.infra.ws.keymgt.v2.itf.IServiceKeyBlackBox;
import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;
import com.calnera.servlet.Framework;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ServiceKeyBlackBox implements IServiceKeyBlackBox {

	/**
	 * Shared trace channel: level 1 traces the main steps, level 2 the details of building a V1
	 * context.
	 */
	private static CATIMonitor _monitor = CATMonitorManager.get("V2ServiceKey");
	/**
	 * Fallback server for V1 keys that carry no machine, port or path; null or empty means a local
	 * context is used instead.
	 */
	private String _remoteServerURI = null;

	/**
	 * Protected, so instances come from code in this package, such as ServiceKeyBlackBoxFactory,
	 * or from subclasses.
	 */
	protected ServiceKeyBlackBox(String remoteServerURI) {
		_remoteServerURI = remoteServerURI;
	}

	/**
	 * Returns a Context for the key or throws ServiceKeyException, except that a V1 key whose
	 * Context cannot be constructed returns null. The version is read first, but the length check
	 * throws before the version is tested, so every key must be exactly 33 characters whatever its
	 * prefix; e.g. an empty value gives version -1 yet fails with SK_02_03.
	 */
	@Override
	public Object getContextFromKey(ServiceKey serviceKey)
			throws ServiceKeyException {

		if (_monitor.isTracing(1))
			_monitor.traceText("> getContextFromKey ( servicekey=\""
					+ serviceKey.getValue() + "\")");

		Object returnedContext = null;

		int keyVersion = getVersion(serviceKey);

		if (serviceKey.getValue().length() != 33) {
			throw new ServiceKeyException("SK_02_03: WRONG KEY VALUE ERROR");
		}

		// -1 means the first character is neither '0' nor '1'.
		if (keyVersion == -1)
			throw new ServiceKeyException(
					"SK_02_01: INVALID KEY VERSION ERROR.");
		else if (keyVersion == 0) {
			if (_monitor.isTracing(1)) {
				_monitor.traceIndent();
				_monitor
						.traceText(">key is a PLMKey (old version). get its credentials...  ");
				_monitor.traceUnindent();
			}

			// This instance's remote server URI is passed to the PLM key black box as well.
			IPLMKeyBlackBox tmpBB = PLMKeyBlackBoxFactory.createInstance()
					.createPLMKeyBlackBox(_remoteServerURI);

			Hashtable userCreds = null;
			try {
				// AllType asks for every stored credential; the map is then read by fixed names
				// such as "URLPath", "Machine", "Port", "user" and "password".
				userCreds = tmpBB.getCredentialsFromPLMKey(
						serviceKey.getValue(), CredentialsType.AllType);
			} catch (PLMKeyException exc) {
				System.out.println("SK_02_02: GET V1 KEY CREDENTIALS ERROR");
				exc.printStackTrace();
				throw new ServiceKeyException(
						"SK_02_02: GET V1 KEY CREDENTIALS ERROR", exc);
			}

			if (_monitor.isTracing(2)) {
				_monitor.traceIndent();
				_monitor.traceText(">Found " + userCreds.size()
						+ " credentials");
				_monitor.traceUnindent();
			}
			String userName = null;
			String password = null;

			// The path is made absolute so it can follow the port in a URL; e.g. "app" becomes
			// "/app".
			String urlPath = (String) userCreds.get("URLPath");
			if (urlPath != null && !urlPath.startsWith("/"))
				urlPath = "/" + urlPath;
			String machine = (String) userCreds.get("Machine");
			String securityContext = (String) userCreds.get("SecurityContext");
			String port = (String) userCreds.get("Port");

			Context user = null;
			try {
				// An exact, case-sensitive "localhost" takes precedence over both the stored port
				// and path and the remote server URI.
				// If the installation is on the same machine, use a local context.
				if ("localhost".equals(machine)) {

					if (_monitor.isTracing(2)) {
						_monitor.traceIndent();
						_monitor
								.traceText("> credential \"machine\" = localhost.Create a simple Context.");
						_monitor.traceUnindent();
					}
					// An empty URI gives a local context; the stored user, password and role are
					// still applied to it below.
					user = new Context("");
				} else if (machine == null
						|| port == null
						|| urlPath == null
						// Let's test if the credentials were set: null or empty = no value was set!
						|| machine.length() == 0 || port.length() == 0
						|| urlPath.length() == 0)
				{
					// No credentials stored in the V1 key
					if (_remoteServerURI != null
							&& _remoteServerURI.length() > 0) {
						// The remote server URI was set. Use it !

						if (_monitor.isTracing(2)) {
							_monitor.traceIndent();
							_monitor
									.traceText("> one credential null or empty. RemoteServer URI not null. create a context with this uri \""
											+ _remoteServerURI + "\".");
							_monitor.traceUnindent();
						}

						// Reached only when at least one of machine, port or path is null or
						// empty; instances from the factory's no-argument form hold "", so they
						// take the local branch instead.
						user = new Context(_remoteServerURI);
					} else {
						if (_monitor.isTracing(2)) {
							_monitor.traceIndent();
							_monitor
									.traceText("> one credential null or empty. local remote server URI is null. create a local context.");
							_monitor.traceUnindent();
						}

						// Empty key + No remote server uri => Create a "local"
						// context
						user = new Context("");
					}
				} else {
					// Credentials were set in the V1 key!

					if (!urlPath.startsWith("/"))
						urlPath = "/" + urlPath;
					String uriTest = "http://" + machine + ":" + port + urlPath;

					if (_monitor.isTracing(2)) {
						_monitor.traceIndent();
						_monitor
								.traceText("> queried credentials not null. built serverURL = \""
										+ uriTest
										+ "\". create a context with this url.");
						_monitor.traceUnindent();
					}

					user = new Context(uriTest);
				}
			} catch (MatrixException exc) {
				exc.printStackTrace();
				// A failed Context construction ends the V1 path with a null result rather than an
				// exception, so callers must handle null.
				return null;
			}

			if (_monitor.isTracing(2)) {
				_monitor.traceIndent();
				_monitor
						.traceText(">setting data into the context : user/pwd/securityContext if any");
			}
			// User and password are applied only when present in the credential map; otherwise the
			// Context keeps its own values.
			if (userCreds.containsKey("user"))
				userName = (String) userCreds.get("user");
			if (userCreds.containsKey("password"))
				password = (String) userCreds.get("password");

			if (userName != null)
				user.setUser(userName);
			if (password != null)
				user.setPassword(password);

			if (_monitor.isTracing(2)) {
				_monitor.traceIndent();
				_monitor.traceText(">user =\"" + userName
						+ "\" . pwd =\"***\"(hidden)");
				_monitor.traceUnindent();
			}

			// Put the role into the context if one had been set in the queried credentials
			if (securityContext != null && securityContext.length() > 0) {
				if (_monitor.isTracing(2)) {
					_monitor.traceIndent();
					_monitor.traceText(">setting role =\"" + securityContext
							+ "\"  into context...");

					_monitor.traceUnindent();
				}
				// The security context becomes the role only when it is non-empty.
				user.setRole(securityContext);
			}

			if (_monitor.isTracing(2)) {
				_monitor.traceIndent();
				_monitor.traceText(">return NOT CONNECTED CONTEXT...");

				_monitor.traceUnindent();
			}
			// The Context is returned without calling connect(), unlike the V2 path below.
			returnedContext = user;
		}

		else if (keyVersion == 1) {
			// The key is a ServiceKey. Check whether it is associated with the
			// current session

			String serviceKeyValue = serviceKey.getValue();

			if (_monitor.isTracing(1))
				_monitor.traceText(">We have a ServiceKey.");

			// The request is attached by ServiceKeyDeserializer when the key arrives through the
			// web service layer; without it the session cannot be reached.
			HttpServletRequest userRequest = (HttpServletRequest) serviceKey
					.getRequest();

			if (userRequest == null)
				throw new ServiceKeyException(
						"Missing Request instance. Cannot get a context");

			if (_monitor.isTracing(1)) {
				String frameworkSessionID = userRequest.getSession().getId();
				_monitor
						.traceText("> SessionID attached to the current request = \""
								+ frameworkSessionID);
			}

			// Login state is only traced; a request that is not logged in still continues.
			if (false == Framework.isLoggedIn(userRequest)) {
				if (_monitor.isTracing(1))
					_monitor.traceText(">State  = Not Logged In");
			} else {
				if (_monitor.isTracing(1))
					_monitor.traceText(">OK : user logged in");
			}

			Context returnedValue = null;

			// Any failure here, including the SK_00_02 thrown for a null context, reaches the
			// caller as SK_00_03.
			try {
				if (_monitor.isTracing(1))
					_monitor.traceText(">Getting a frame context...");

				returnedValue = Framework.getFrameContext(userRequest
						.getSession());

				if (returnedValue == null)
					throw new ServiceKeyException("SK_00_02: NULL CONTEXT VALUE.");

			} catch (Exception exc) {
				exc.printStackTrace();
				throw new ServiceKeyException("SK_00_03: GETTING CONTEXT ERROR.");
			}

			// Diagnostic block that runs only at trace level 1. It lists credential names with
			// masked values and calls several Context getters; a MatrixException from those
			// getters is printed and ignored.
			if (_monitor.isTracing(1)) {
				if (returnedValue.isConnected())
					_monitor.traceText(">Frame Context is connected...");
				else
					_monitor.traceText(">Frame Context is still not connected.");

				_monitor.traceText(">User=\"" + returnedValue.getUser());

				Map frameContextCreds = null;

				frameContextCreds = returnedValue.getCredentials();
				String tmpAttr = null;

				if (frameContextCreds != null && frameContextCreds.size() != 0) {
					_monitor
							.traceText(">Credentials were found in the frame context)");
					Set cKeys = frameContextCreds.keySet();
					String tmpCredKey = null;
					Iterator enumKeys = cKeys.iterator();
					while (enumKeys.hasNext()) {
						tmpCredKey = (String) enumKeys.next();
						tmpAttr = (String) frameContextCreds.get(tmpCredKey);
						_monitor.traceText("credential name=\"" + tmpCredKey
								+ "\" - value=\"***\"");
					}
				} else
					_monitor.traceText(">(No credentials stored in the frame context)");
				try {
					returnedValue.getApplication();
					String tmpVaultName = returnedValue.getVault().getName();
					tmpAttr = returnedValue.getOnlineInstanceId();
					tmpAttr = returnedValue.getPassword();
				} catch (MatrixException exc) {
					exc.printStackTrace();
				}
			}

			if (_monitor.isTracing(1))
				_monitor
						.traceText(" Get the service key attached to the current session.");

			HttpSession session = userRequest.getSession();
			// The session must hold this exact key value under "V2ServiceKey". A missing value and
			// a different value both lead to the exception below, but only after the diagnostic
			// trace has run.
			String serviceKeyString = (String) session
					.getAttribute("V2ServiceKey");
			// 0 = okay // 1 = key was not found in the session // 2 = attached
			// key does not match the provided one
			int keyStatus = 0;

			if (serviceKeyString == null) {
				keyStatus = 1;
				if (_monitor.isTracing(1)) {
					_monitor
							.traceText("=> No ServiceKey is found in current session \""
									+ session.getId() + "\".");
				}
			} else if (!serviceKeyString.equals(serviceKeyValue)) {
				keyStatus = 2;
				if (_monitor.isTracing(1)) {
					_monitor
							.traceText("=> stored ServiceKey \""
									+ serviceKeyString
									+ "\" does not match the input one \""
									+ serviceKeyValue + "\".");
				}
			}

			if (_monitor.isTracing(1)) {
				if (keyStatus == 0) {
					_monitor
							.traceText(">Found the service key in the current context. OK.");
				}

				// The session also holds the key's CredentialSet under the key value plus
				// "_creds"; here it is only traced.
				CredentialSet tmpCS = (CredentialSet) session
						.getAttribute(serviceKeyValue + "_creds");

				if (tmpCS != null) {
					_monitor.traceText(">Found an attached CredentialSet");
					if (tmpCS.getAuthenticationCredentials() != null) {
						String credName = null;
						String credValue = null;

						for (Credential crt : tmpCS.getAuthenticationCredentials()) {
							if (crt == null) {
								_monitor
										.traceText("Found a null credential in the authentication creds List");
							} else {
								credName = crt.getName();
								credValue = crt.getValue();

								if (credName != null && credValue != null)
									_monitor.traceText("\tcredential name=\""
											+ crt.getName() + "\" - value=\""
											+ "***" + "\"");
								else
									_monitor
											.traceText("\t null name or value for credential...");
							}
						}
					} // fin if
					if (tmpCS.getApplicativeCredentials() != null) {
						String credName = null;
						String credValue = null;

						for (Credential crt : tmpCS.getApplicativeCredentials()) {
							if (crt == null) {
								_monitor
										.traceText("Found a null credential in the applicative creds List");
							} else {
								credName = crt.getName();
								credValue = crt.getValue();

								if (credName != null && credValue != null)
									_monitor.traceText("\tcredential name=\""
											+ credName + "\" - value=\""
											+ "***" + "\"");
								else
									_monitor
											.traceText("\t null name or value for credential...");
							}
						}
					} // fin if
				}

				_monitor.traceText(">Return the context");
			}

			// Status 1 (absent) and status 2 (mismatch) both reject the key.
			if (keyStatus != 0) {
				throw new ServiceKeyException(
						"ServiceKey is not attached to the current session. Cannot get a context");
			}

			try {
				if (_monitor.isTracing(1))
					_monitor.traceText(">Connecting the frameContext ");
				// A connect failure is printed and ignored, so the Context is returned even if it
				// is not connected.
				returnedValue.connect();
			} catch (MatrixException IgnoreEx) {
				IgnoreEx.printStackTrace();
				if (_monitor.isTracing(1))
					_monitor.traceText(">failed to connect the frameContext ");
			}

			returnedContext = returnedValue;
		}

		return returnedContext;
	}

	/**
	 * For V1 keys, returns the PLM key black box credential map. For V2 keys, returns a new map
	 * built from the session's CredentialSet, which is empty if there is no session or no set.
	 */
	@Override
	public Hashtable getCredentialsFromKey(ServiceKey serviceKey)
			throws ServiceKeyException {

		if (_monitor.isTracing(1))
			_monitor.traceText("> GetCredentialFromKey : serviceKey=\""
					+ serviceKey.getValue() + "\".");

		int keyVersion = getVersion(serviceKey);

		if (keyVersion == -1) {
			throw new ServiceKeyException("SK_02_01: INVALID KEY VERSION ERROR.");
		} else if (keyVersion == 0) // key is a V1 key
		{
			// Created without this instance's remote server URI, unlike the V1 path of
			// getContextFromKey.
			IPLMKeyBlackBox tmpBB = PLMKeyBlackBoxFactory.createInstance()
					.createPLMKeyBlackBox();
			Hashtable tmpCreds;

			try {
				tmpCreds = tmpBB.getCredentialsFromPLMKey(serviceKey.getValue(), CredentialsType.AllType);
				return tmpCreds;
			} catch (PLMKeyException exc) {
				exc.printStackTrace();
				throw new ServiceKeyException(
						"SK_02_02: GET V1 KEY CREDENTIALS ERROR", exc);
			}

		} else if (keyVersion == 1) // key is a ServiceKey
		{
			// Called only for its checks. It throws for a wrong length, a missing request or a key
			// not attached to the session, and it tries to connect the frame Context. The returned
			// Context is discarded.
			getContextFromKey(serviceKey);

			Hashtable returnedVal = new Hashtable();

			if (_monitor.isTracing(1)) {
				_monitor.traceIndent();
				_monitor.traceText(">Getting credentials associated with serviceKey");
				_monitor.traceUnindent();
			}

			HttpServletRequest userRequest = (HttpServletRequest) serviceKey
					.getRequest();
			if (userRequest != null) {
				HttpSession session = userRequest.getSession();

				if (session != null) {
					if (_monitor.isTracing(1)) {
						_monitor
								.traceIndent();
						_monitor
								.traceText("  > session not null (id=\""
										+ session.getId()
										+ "\") => Try to find the CS back from the session..");
						_monitor.traceUnindent();
					}

					Object obj = session.getAttribute(serviceKey.getValue()
							+ "_creds");
					if (_monitor.isTracing(1)) {
						_monitor.traceIndent();
						if (obj == null)
							_monitor
									.traceText("  > no object associated with "
											+ serviceKey.getValue()
											+ "_creds key... ");
						_monitor.traceUnindent();
					}

					// retrieve the CredentialSet from the HttpSession
					CredentialSet tmpCS = (CredentialSet) session
							.getAttribute(serviceKey.getValue() + "_creds");
					if (tmpCS != null) {
						if (_monitor.isTracing(1)) {
							_monitor
									.traceText("   >found a Credential set associated with "
											+ serviceKey.getValue()
											+ "_creds key.");

							_monitor
									.traceText("   >put infra:appID into the credential map : \""
											+ tmpCS.getID() + "\"");
							_monitor.traceUnindent();
						}
						// The CredentialSet ID is stored under "infra:appID", so a later
						// credential with that name would replace it.
						returnedVal.put("infra:appID", tmpCS.getID());

						if (tmpCS.getAuthenticationCredentials() == null) {
							if (_monitor.isTracing(1)) {
								_monitor
										.traceText("***WARNING*** : stored authentication credentials = null");
							}
						} else {
							// Authentication credentials are added before applicative ones, and
							// Hashtable.put replaces entries with equal names, so an applicative
							// credential overrides an authentication credential of the same name.
							for (Credential crt : tmpCS
									.getAuthenticationCredentials()) {
								if (crt == null) {
									if (_monitor.isTracing(1))
										_monitor.traceText("current credential is null");
								} else {
									String credName = crt.getName();

									if (_monitor.isTracing(1))
										_monitor.traceText("adding auth. cred. [ \""
												+ credName
												+ "\" = \""
												+ "***" + "\"]");

									// Credentials with a null or empty name, or a null value, are
									// skipped rather than stored.
									if (credName != null
											&& credName.length() != 0 && crt.getValue() != null)
										returnedVal.put(crt.getName(),
												crt.getValue());
									else
										_monitor.traceText("credential "
												+ "can't be put in the map (null or empty name)");
								} // fin else
							}// fin for
						} // fin else

						if (tmpCS.getApplicativeCredentials() == null) {
							if (_monitor.isTracing(1)) {
								_monitor
										.traceText("***WARNING*** : stored applicative credentials = null");
							}
						} else {
							for (Credential crt : tmpCS
									.getApplicativeCredentials()) {
								if (crt == null) {
									if (_monitor.isTracing(1))
										_monitor.traceText("current credential is null");
								} else {
									String credName = crt.getName();

									if (_monitor.isTracing(1))
										_monitor.traceText("adding applicative cred. [ \""
												+ credName
												+ "\" = \""
												+ "***" + "\"]");
									// Same filter as above: Hashtable rejects null keys and
									// values, so those credentials are skipped.
									if (credName != null
											&& credName.length() != 0 && crt.getValue() != null)
										returnedVal.put(crt.getName(),
												crt.getValue());
									else
										_monitor.traceText("credential "
												+ "can't be put in the map (null or empty name)");
								} // fin else
							}// fin for
						} // fin else
					}// fin if tmp != null
				}// fin if session != null
			}// fin if request != null
			if (_monitor.isTracing(1))
				_monitor
						.traceText("< exit getCredentialFromKey : returned map has "
								+ returnedVal.size() + " entries...");
			// Empty when the request, the session or the CredentialSet is missing.
			return returnedVal;
		}

		return null;
	}

	@Override
	public String getKeyVersion(ServiceKey serviceKey)
			throws ServiceKeyException {
		// Uses the same first-character rule as getVersion, but returns the V1_VERSION or
		// V2_VERSION constant, or null for any other prefix.
		String key = serviceKey.getValue();
		if (key.startsWith("0")) {
			return V1_VERSION;
		} else if (key.startsWith("1")) {
			return V2_VERSION;
		}
		return null;
	}

	/**
	 * Maps the first character to 0 or 1 and anything else to -1; e.g. "1…" gives 1, while "9…" or
	 * "" gives -1. Only the prefix is checked, not the length.
	 */
	private int getVersion(ServiceKey serviceKey) {
		String key = serviceKey.getValue();
		if (key.startsWith("0"))
			return 0;
		else if (key.startsWith("1"))
			return 1;
		return -1;
	}
}
