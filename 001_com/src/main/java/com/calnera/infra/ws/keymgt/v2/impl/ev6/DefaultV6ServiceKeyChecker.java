/*
 * Builds a matrix Context for a web-service call from the HTTP request carried by a CredentialSet.
 * getContextFromCredentialSet merges the set's authentication and applicative credentials into one
 * name-to-value map. It then takes one of three paths: reuse the context already in the session,
 * let checkAuthentication build and connect one from the map plus request data, or create and
 * connect one from the map's user and password. The two other helpers check credentials against a
 * map or a context: processCredentials sorts them into the same, diff and inputOnly fields, and
 * checkContextWithWSCredentials merges them into the context's credentials and fails on any
 * conflict.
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
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import matrix.db.Context;
import matrix.util.MatrixException;

public class DefaultV6ServiceKeyChecker implements IServiceKeyChecker
{
  /**
   * Credential set IDs that only cause a warning trace in getContextFromCredentialSet; they do not
   * change the processing.
   */
  private static final String CLOUDLOGIN = "CLOUDLOGIN";
  private static final String PDSLOGIN = "PDSLOGIN";
  private static final String sCOOKIE = "Cookie";
  private static final String V6LOGIN = "V6LOGIN";
  /**
   * One monitor shared by all instances; trace levels 0, 1 and 2 guard increasingly detailed
   * output, though some traces below are written without a level check.
   */
  private static CATIMonitor _monitor = CATMonitorManager.get("V2ServiceKey"); 

  /**
   * Filled lazily by processCredentials, so each list stays null until a first credential falls
   * into it, and it keeps growing across calls because nothing resets it.
   */
  private List<Credential> same = null;
  private List<Credential> diff = null;
  private List<Credential> inputOnly = null;
  /**
   * Message templates set by checkContextWithWSCredentials; %1, %2 and %3 are filled with
   * String.replace, not with a format call.
   */
  private String _badFMT;
  private String _addFMT;
  /**
   * Server URI handed to every new Context; it stays empty when the no-argument constructor is
   * used.
   */
  private String _remoteServerURI = "";

  public DefaultV6ServiceKeyChecker(final String remoteServerURI)
  {
    if (_monitor.isTracing(1))
      _monitor.traceText(">Instantiate Default ServiceKey Checker with remote URI \"" + remoteServerURI + "\"");
    this._remoteServerURI = remoteServerURI;
  }

  public DefaultV6ServiceKeyChecker()
  {
    if (_monitor.isTracing(1))
      _monitor.traceText(">Instantiate Default ServiceKey Checker.");
  }

  /**
   * Reuses the session context when there is one, otherwise tries external authentication, and
   * falls back to internal user/password authentication; every failure is reported as a
   * ServiceKeyException.
   */
  public Context getContextFromCredentialSet(CredentialSet credSet) throws ServiceKeyException
  {
    if (_monitor.isTracing(1))
    {
      _monitor.traceText(">GetContextFromCredentialSet.");
      _monitor.traceIndent();
    }

    // The cast throws ClassCastException if the set holds another kind of request object.
    final HttpServletRequest request = (HttpServletRequest)credSet.getRequest();
    if (request == null)
    {
  	 if (_monitor.isTracing(1)) _monitor.traceText("SK_03_01: INTERNAL REQUEST NOT FOUND.");
      throw new ServiceKeyException("SK_03_01: INTERNAL REQUEST NOT FOUND.");
    }

    // Used only for the trace below; the login state does not select a path.
    final boolean isLoggedIn = Framework.isLoggedIn(request);
    // getSession() with no argument creates a session if none exists, so the later getSession call
    // at the internal path finds this one.
    Context ctx = Framework.getMainContext(request.getSession()); // get XCtx if any and inside SessionData, null else
    if (_monitor.isTracing(2))
    {
      String trace = (isLoggedIn) ? "YES" : "NO";
      _monitor.traceText(">IsLoggedIn =\"" + trace + "\"");
    }

    String user = null, password=null;
    // getID must not return null here, because equals is called on it.
    String id = credSet.getID();
    if (id.equals(V6LOGIN) || id.equals(PDSLOGIN) || id.equals(CLOUDLOGIN))
    {
  	 _monitor.traceText("WARNING : CREDENTIAL SET ID=\"" +id+ "\" is not the one expected .");
    }

    //
    // Now get internal and authorized credentials and convert them into a map.
    //
    Map map = new HashMap();

    // get internal credentials
    final List iCredentials = credSet.getAuthenticationCredentials();
    final List aCredentials = credSet.getApplicativeCredentials();

    Credential ctmp;
    if (iCredentials != null)
    {
      final ListIterator itr = iCredentials.listIterator();
      while (itr.hasNext())
      {
        ctmp = (Credential)itr.next();
        final String name = ctmp.getName();
        String value = ctmp.getValue();
        // Credentials with a null value are skipped and so are absent from the map, which later
        // reads "user" and "password" from it.
        if (value != null)
        {
          if (ctmp.isEncoded())
            value = new String(B64Utils.decode(value));
          map.put(name, value);
        }
      }
    }
    // get authorized credentials
    // note that WebService can authorize some credentials
    // and prohibit some others. We don't check this but
    // simply copy data into the map

    if (aCredentials != null)
    {
      final ListIterator itr = aCredentials.listIterator();
      while (itr.hasNext())
      {
        ctmp = (Credential)itr.next();
        final String name = ctmp.getName();
        String value = ctmp.getValue();
        if (value != null)
        {
          if (ctmp.isEncoded())
            value = new String(B64Utils.decode(value));
          map.put(name, value);
        }
      }
    }
    if (ctx != null)
    {
  	 if (_monitor.isTracing(2)) _monitor.traceText(">Context already exists .");

      // A connected context is returned untouched; an unconnected one only gets a user and
      // password when it has no non-empty user yet.
      if (ctx.isConnected() == false)
      {

        // put credential from credential set in the context
        if (_monitor.isTracing(2)) _monitor.traceText(">Context Not Connected.");

        // Get user from the context.
        boolean hasUser = false;
        user = ctx.getUser();
        hasUser = ((user != null) && (user.length() > 0));
        if (!hasUser)
        {
        	if (_monitor.isTracing(2)) _monitor.traceText(">No user in the context. Try to get user from credential set...");
          user = (String)map.get("user");
          if ((user != null) && (user.length() > 0))
            ctx.setUser(user);
          password = (String)map.get("password");
          if ((user != null) && (user.length() > 0))
            ctx.setPassword(password);
        }
      }
      else
      {
    	  if (_monitor.isTracing(2)) _monitor.traceText(">Context connected... return it.");
      }

      // Returned in either state; nothing here connects it.
      return ctx;
    }
    else
    {
      // no context in the session: try external authentication first
    	if (_monitor.isTracing(2))
      {
    	  _monitor.traceText(">No context available .Get Context in case of external authentication (Call ServletUtil Wrapper ... ");
    	  _monitor.traceIndent();
      }
      try
      {
        // keepCtx is false, so this returns null whenever the connect attempt yields no user.
        ctx = checkAuthentication(request, map, this._remoteServerURI, false);
      }
      catch (MatrixException e)
      {
        e.printStackTrace();
        throw new ServiceKeyException("ERROR FRAMEWORK SETTING CONTEXT.", e);
      }

      // ask again if we have a context in case of external authentication
      if (_monitor.isTracing(2))
      {
    	  _monitor.traceUnindent();
    	  _monitor.traceText(">After checkAuthentication ");
      }

      if (ctx != null)
      {
        if (_monitor.isTracing(2))
        {
        	_monitor.traceText(">Context not null : external auth. should have done the job.");
        }

        String ctx_user = ctx.getUser();

        if (_monitor.isTracing(2))
        {
        	_monitor.traceText(" Ctx USER is : " + ctx_user);
        }

        if (_monitor.isTracing(2))
        {
       	  _monitor.traceText("Context ok. Return it.");
        }

        // External authentication produced a connected context with a user and already stored it
        // in the session.
        return ctx;
      }
      else
      {
        // no external authentication: connect with internal authentication
    	  if (_monitor.isTracing(2)) 	  _monitor.traceText(">Create a context with internal authentication mode.");

        try
        {
          // Internal mode: a fresh context for the same server, with locale, language and timezone
          // taken from the request headers as in checkAuthentication.
          ctx = new Context(this._remoteServerURI);
          ctx.setLocale(Framework.getLocale(request.getHeader("Accept-Language")));
          ctx.setLanguage(request.getHeader("Accept-Language"));
          ctx.setTimezone(request.getHeader("mx-timezone"));
        }
        catch (MatrixException e)
        {
          e.printStackTrace();
          throw new ServiceKeyException("ERROR CREATING CONTEXT.", e);
        }
        // copy user/password from credentialSet to the context, as the framework do.
        if (_monitor.isTracing(2)) _monitor.traceText(">Getting user/pwd from context credential set.");
        user = (String)map.get("user");
        password = (String)map.get("password");
        _monitor.traceText(">CredentialSet user="+user);
        _monitor.traceText(">CredentialSet pwd="+user);
        _monitor.traceText(">Setting user and pwd into context.");
        // A missing user stops the call; a missing password is allowed and simply not set.
        if (user == null)
        {
          throw new ServiceKeyException("Internal Authentication Mode : User credential is NULL");
        }
        if (user != null)
          ctx.setUser(user);

        if (password != null)
          ctx.setPassword(password);

        _monitor.traceText(">Calling check context");
        // The context is checked before any connect attempt, and a failed check ends the call with
        // SK_00_06.
        if (ctx.checkContext() == false)
        {
            if (_monitor.isTracing(2))
            {
              _monitor.traceText(" ctx.checkContext() is \"KO\"");
            }
        	throw new ServiceKeyException("SK_00_06: CONTEXT CHECK ERROR.");
        }
        else
        {
          if (_monitor.isTracing(2))
          {
            _monitor.traceText(" ctx.checkContext() is \"OK\"");
          }
        }

        try
        {
      	  ctx.connect();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A failure whose message contains "License" becomes SK_00_08 with the cause attached;
            // any other becomes SK_00_05 without the cause.
            if (e.getMessage().contains("License"))
            	throw new ServiceKeyException("SK_00_08: LICENSE ERROR - CONTEXT CONNECT FAILED.", e);
            else
       	      throw new ServiceKeyException("SK_00_05: CONTEXT CONNECT ERROR.");
        }

        if (_monitor.isTracing(2)) _monitor.traceText(">Context with internal authentication connected.");

        HttpSession session = request.getSession();
        if (session != null)
          ctx.setSessionId(session.getId());

        // Framework stores the context in the session.
        try
        {
          // Storing the context in the session lets the next call on this session take the reuse
          // branch at the top.
          Framework.setContext(session, ctx);
        }
        catch (MatrixException e)
        {
          e.printStackTrace();
          throw new ServiceKeyException("ERROR FRAMEWORK SETTING CONTEXT.", e);
        }
        // The raw Cookie header is passed to the context as a request cookie.
        final String cookie = request.getHeader(sCOOKIE);
        if (cookie != null)
        {
          try
          {
            ctx.setRequestCookie(cookie);
          }
          catch (MatrixException e)
          {
            e.printStackTrace();
            throw new ServiceKeyException("ERROR  SETTING COOKIE.", e);
          }
        }
    	  // Closes the indent opened at entry when level-1 tracing is on.
    	  if (_monitor.isTracing(1))
    	  {
            _monitor.traceUnindent();
    		_monitor.traceText("< Exit GetContextFromCredentialSet.");
    	  }

        return ctx;
      }
    }
  }
  

  // Builds and connects a context from the request data and the given credentials; null when no user results
  private static Context checkAuthentication(final HttpServletRequest request, final Map credentials, String serverHost, boolean keepCtx) throws MatrixException
  {
      if (_monitor.isTracing(0))
      {
        _monitor.traceText("> Wrapped ServletUtil.getNewContext(req, map -of size -" + credentials.size() +
                                     " serverhost=" + serverHost +
                                     " keepCtx="    + keepCtx + ")" );     
      }
      // getSession(false) does not create a session, so session may be null here, in which case no
      // session ID is set and null is passed to Framework.setContext.
      HttpSession session = request.getSession(false);
      Context ctx = null;
      String user = null;
      try
      {
        // Works on a copy, so the caller's map is not changed by the request data added below.
        final Map contextCredentials = new HashMap();
        
        if( credentials != null && credentials.size() > 0)
            for (final String key :(Set<String>)credentials.keySet())
            {
	            contextCredentials.put(key, credentials.get(key));
	            if (_monitor.isTracing(1))
	            {
	              _monitor.traceText(">add credential \"" + key + "\"");
	            }
            }

        // Request attributes go under "HttpServletRequest." keys; contentLength, serverPort and
        // userPrincipal are turned into strings, so a missing principal is stored as "null".
        contextCredentials.put("HttpServletRequest.remoteUser", request.getRemoteUser());
        contextCredentials.put("HttpServletRequest.authType", request.getAuthType());
        contextCredentials.put("HttpServletRequest.method", request.getMethod());
        contextCredentials.put("HttpServletRequest.URI", request.getRequestURI());
        contextCredentials.put("HttpServletRequest.protocol", request.getProtocol());
        contextCredentials.put("HttpServletRequest.pathInfo", request.getPathInfo());
        contextCredentials.put("HttpServletRequest.contentLength", "" + request.getContentLength());
        contextCredentials.put("HttpServletRequest.contentType", request.getContentType());
        contextCredentials.put("HttpServletRequest.serverName", request.getServerName());
        contextCredentials.put("HttpServletRequest.serverPort", "" + request.getServerPort());
        contextCredentials.put("HttpServletRequest.remoteAddr", request.getRemoteAddr());
        contextCredentials.put("HttpServletRequest.remoteHost", request.getRemoteHost());
        contextCredentials.put("HttpServletRequest.scheme", request.getScheme());
        contextCredentials.put("HttpServletRequest.userPrincipal", "" + request.getUserPrincipal());
        // Snapshot of the caller's names plus the request attributes; headers and cookies cannot
        // overwrite these, so a header named "user" does not replace a "user" credential.
        final Set reservedKeys = new HashSet(contextCredentials.keySet());
        final Enumeration en = request.getHeaderNames();
        while (en.hasMoreElements())
        {
         final String key = (String)en.nextElement();
          if (!reservedKeys.contains(key))
            contextCredentials.put(key, request.getHeader(key));
        }

        // Cookies are added after headers, so a cookie may overwrite a header of the same name
        // when that name is not reserved.
        final Cookie[] cookies = request.getCookies();
        if (cookies != null)
        {
          for (int i = 0; i < cookies.length; i++)
          {
            if (!reservedKeys.contains(cookies[i].getName()))
              contextCredentials.put(cookies[i].getName(), cookies[i].getValue());
          }
        }
        ctx = new Context(serverHost);
        ctx.setLocale(Framework.getLocale(request.getHeader("Accept-Language")));
        ctx.setLanguage(request.getHeader("Accept-Language"));
        ctx.setTimezone(request.getHeader("mx-timezone"));
        ctx.setCredentials(contextCredentials);
        if (session != null)
          ctx.setSessionId(session.getId());
        _monitor.traceText("Before Context.connect()");
        // Any exception from here on is caught below and leaves user null, which turns into a null
        // result.
        ctx.connect();
        user = ctx.getUser();
        _monitor.traceText("After Context.connect()");
      }
      catch (Exception e)
      {
        // If an exception occurs during the connect, user stays null
      	if (_monitor.isTracing(2)) _monitor.traceText("ctx operation exception raised : no external authentication ...continue");
      }
      // Go through this path if
      // - exception raised on ctx
      // - ctx allocated and no user
      // - ctx not allocated
      if ((user == null) || (user.length() == 0))
      {
        if (keepCtx==false || ctx == null)
        {
          if (_monitor.isTracing(2))
          {
          	_monitor.traceText("Context operation gave no user : no external authentication ...Exit");
          }
          return null;
        }
        ctx.setCredentials(null);
      }

      // Reached only with a context; it is stored in the session, and the cookie header is kept as
      // custom data rather than through setRequestCookie.
      Framework.setContext(session, ctx);
      final String cookie = request.getHeader(sCOOKIE);
      if (cookie != null)
      {
        ctx.setCustomData("requestCookie", cookie);
      }

      return ctx;
  }
  
  /**
   * Returns null for every input.
   */
  public String getAuthenticatedUser(final CredentialSet credentials) throws ServiceKeyException
  {
    return null;
  }

  /**
   * Returns null for every input.
   */
  public String getAuthenticatedUser(ServiceKey serviceKey) throws ServiceKeyException
  {
    return null;
  }

  /**
   * Prints each credential name and value to standard output, with the name column as wide as the
   * longest name; no newline is added between entries.
   */
  private void displayCredentials(List<Credential> list)
  {
    String FMT = "\t[\"%Xs\"] = [ \"%s\" ]";
    String xpattern = "X";
    int max = 0;
    ListIterator<Credential> listIterator = list.listIterator();
    Credential tmpCred;
    while (listIterator.hasNext())
    {
      tmpCred = listIterator.next();
      max = Math.max(max,tmpCred.getName().length());
    }
    // Example: names "user" and "password" give max 8, so the pattern becomes "%8s" and "user" is
    // right-aligned in 8 characters. An empty list prints nothing, so the width is never used.
    FMT = FMT.replaceFirst(xpattern,Integer.toString(max));
    listIterator = list.listIterator();
    while (listIterator.hasNext())
    {
      tmpCred = listIterator.next();
      System.out.format(FMT,tmpCred.getName(),tmpCred.getValue());
    }
  }

  /**
   * Sorts each credential by comparing its value with the map's: equal goes to same, different to
   * diff, and a name the map lacks goes to inputOnly. With a null map nothing is sorted, and the
   * result is 0 in every case.
   */
  private int processCredentials(final Map map, final List<Credential> list)
  {
    final boolean hasMap = (map != null);

    final ListIterator<Credential> listIterator = list.listIterator();
    Credential tmpCred = null;
    while (listIterator.hasNext())
    {
      String name;
      String src_value;
      String dst_value;

      tmpCred = listIterator.next();
      name = tmpCred.getName();
      src_value = tmpCred.getValue();


      if (hasMap)
      {
        if (map.containsKey(name))
        {
          dst_value = (String)map.get(name);
          // Example: map "user"="a"; credential "user"="a" goes to same, "user"="b" to diff.
          if (src_value.equals(dst_value))
          {
            if (same == null)
              same = new ArrayList<Credential>();
            same.add(tmpCred);
          }
          else
          {
            if (diff == null)
              diff = new ArrayList<Credential>();
            diff.add(tmpCred);
          }
        }
        else
        {
          if (inputOnly == null)
            inputOnly = new ArrayList<Credential>();
          inputOnly.add(tmpCred);
        }
      }
    }
    return 0;
  }

  /**
   * Merges the set's credentials into the context's credential map. A name already present must
   * carry the same value, or SK_01_01 is thrown. When fill_session is set, the merged map is saved
   * into the context session.
   */
  private void checkContextWithWSCredentials(final Context matrixctx, final CredentialSet credSet, final boolean fill_session)
      throws ServiceKeyException
  {
    _monitor.traceText(">checkContextWithWSCredentials (ctx,CS," + (fill_session ? "TRUE" : "FALSE"));
    this._addFMT = " web service credential [\"%1\"] = \"%2\" not already in context.Add it";
    this._badFMT = " web service credential [\"%1\"] = \"%2\" already in context, with different value \"%3\"";
    
    //
    // Go through the context credentials, to compare with Web Service Credentials.
    // Missing ones are added from the web service, and the new set of
    // credentials is stored in the context session when fill_session is set.
    //
    // If a credential exists in both with different values,
    //  stop the service , because we can't decide which one to set in the context
    //
    _monitor.traceText(">get context credentials");
    // A null map from the context is replaced by an empty one, so every credential then counts as
    // new.
    Map contextCredentials = matrixctx.getCredentials();
    if (contextCredentials == null)
    {
    	_monitor.traceText("credentials from ctx null: initialize a map");
      contextCredentials =  new HashMap();
    }
    final List iCredentials = credSet.getAuthenticationCredentials();
    final List aCredentials = credSet.getApplicativeCredentials();

    Credential ctmp;
    String name;

    if (iCredentials != null)
    {
      final ListIterator itr = iCredentials.listIterator();
      while (itr.hasNext())
      {
        ctmp = (Credential)itr.next();
        name = ctmp.getName();
        String value = ctmp.getValue();
        if (ctmp.isEncoded())
             value = new String(Base64Utils.decode(value));

        if (contextCredentials.containsKey(name) == false)
        {
        	if (_monitor.isTracing(2))
          _monitor.traceText(_addFMT.replace("%1",name).replace("%2", "********"));
          
          // A new authentication credential is added only when fill_session is set; a matching one
          // is left as is.
          if (fill_session) contextCredentials.put(name, value);
        }

        else
        {
          String src_value = (String)contextCredentials.get(name);
          // The existing value is read as a String and compared with the decoded value; equal
          // values pass with only a trace.
          if (src_value.equals(value) == false)
          {
            String err = _badFMT.replace("%1",name).replace("%2", "********").replace("%3", "********");
            err = "Error :" + err;
            if (_monitor.isTracing(2))
            {
              _monitor.traceText(err);
            }
            throw new ServiceKeyException("SK_01_01: CREDENTIALS/CONTEXT CHECK ERROR.");
          }
          else
          {
            if (_monitor.isTracing(2))
              _monitor.traceText(_addFMT.replace("%1",name).replace("%2", "********"));
          }
        }
      }
    }

    if (aCredentials != null)
    {
      final ListIterator itr = aCredentials.listIterator();
      while (itr.hasNext())
      {
        ctmp = (Credential)itr.next();
        name = ctmp.getName();
        String value = ctmp.getValue();

        // Applicative credentials are added whatever fill_session is, and their values appear in
        // traces unmasked.
        if (contextCredentials.containsKey(name) == false)
        {
        	if (_monitor.isTracing(2))
        	_monitor.traceText(_addFMT.replace("%1",name).replace("%2",value));
        	contextCredentials.put(name, value);
        }
        else
        {
          String src_value = (String)contextCredentials.get(name);
          // Example: context "lang"="en" and credential "lang"="fr" throws SK_01_01; "lang"="en"
          // passes.
          if (src_value.equals(value) == false)
          {
            String err = _badFMT.replace("%1",name).replace("%2",value).replace("%3",src_value);
            err = "Error :" + err;
            if (_monitor.isTracing(2))
            {
              _monitor.traceText(err);
            }
            throw new ServiceKeyException("SK_01_01: CREDENTIALS/CONTEXT CHECK ERROR.");
          }
          else
          {
            if (_monitor.isTracing(2))
              _monitor.traceText(_addFMT.replace("%1",name).replace("%2",value));
          }
        }
      }
    }
    //--------------------------------------------------
    // Save in the session the new credential set if any
    //
    if (fill_session)
    {
    	_monitor.traceText("fill the ctx.getSession with filled credentials map");
    	// Only this step writes the merged map to the context session; without fill_session it is
    	// left unsaved.
    	matrixctx.getSession().setCredentials(contextCredentials);
    }
    _monitor.traceText("Context user is : "+ matrixctx.getUser());
  }
}
