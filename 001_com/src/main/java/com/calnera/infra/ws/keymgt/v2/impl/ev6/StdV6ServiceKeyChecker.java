/*
 * Turns a credential set received by a web service into a database Context for the caller's HTTP
 * session. getContextFromCredentialSet takes the servlet request from the credential set and
 * decodes its credentials into one name/value map. It then takes one of three paths: reuse the
 * session's main context, try external authentication through checkAuthentication, or build, check
 * and connect a new context from the "user" and "password" credentials. Contexts built by the last
 * two paths are stored in the session through Framework.setContext and carry the request's Cookie
 * header. The private comparison helpers share the same/diff/inputOnly lists and the
 * _addFMT/_badFMT templates as instance state.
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
 *  StdV6ServiceKeyChecker
 *  Provide tools to manage a service key after its reception on the server side
 *  Implements the IServiceKeyChecker interface in a model that is independent
 *  from the Web Services generation mechanismn, and the consumer implementation model.
 */
public class StdV6ServiceKeyChecker implements IServiceKeyChecker
{
    /**
     * Credential set ID this checker expects. Any other ID only produces a warning trace, and
     * processing continues.
     */
    private static final String V6LOGIN = "V6LOGIN";
    /**
     * Name of the request header whose raw value is attached to each context built here.
     */
    private static final String sCOOKIE   = "Cookie";
    /***************************************************************************
     * Provided services, constantes
     **************************************************************************/
    /**
     * The monitor used to output messages
     */
    private static CATIMonitor _monitor = CATMonitorManager.get("V2ServiceKey");

    /**
     * Lists to register diffs between credentials
     */
    private List<Credential> same = null;
    /**
     * Filled by processCredentials with credentials whose name is in the compared map but whose
     * value differs. Like same and inputOnly, it is created on first add, so it stays null until a
     * match of that kind occurs.
     */
    private List<Credential> diff = null;
    /**
     * Credentials whose name is absent from the map passed to processCredentials.
     */
    private List<Credential> inputOnly = null;

    /**
     * Remote Server URI
     */
    private String _remoteServerURI = "";

    /**
     * Built on every call of checkContextWithWSCredentials: %1 marks the credential name and %2
     * its value.
     */
    private String _addFMT;
    /**
     * Same prefix as _addFMT, plus %3 for the value the context already holds.
     */
    private String _badFMT;


    //-------------------------------------------------------------------------
    /**
     * Set the Remote Server URI
     *
     * @param remoteServerURI
     */
    public StdV6ServiceKeyChecker(String remoteServerURI)
    {
        if ( _monitor.isTracing(1))
        {
            _monitor.traceText(">Instantiate Standard ServiceKey Checker with remote URI \"" + remoteServerURI + "\"");
        }
        // Used as the server name for every new Context built in both the external and the
        // internal authentication paths. The default constructor leaves it as the empty string.
        this._remoteServerURI = remoteServerURI;
    }

    /**
     * Default constructor
     */
    public StdV6ServiceKeyChecker()
    {
        if ( _monitor.isTracing(1))
        {
            _monitor.traceText(">Instantiate Standard ServiceKey Checker.");
        }
    }

    /***************************************************************************
     * implemented functions
     * see IServiceKeyChecker interface for more details
     **************************************************************************/

    /**
     * Check the credential set
     * Update the context given in parameters
     * (either the checked credential set corresonds to the context, either not.
     *
     * @param cs -> both webservice credential Set and the related context as sent form the client
     * @return the built context that corresponds to the credential Set
     */
    public Context getContextFromCredentialSet(CredentialSet cs) throws ServiceKeyException
    {
        if ( _monitor.isTracing(1))
        {
            _monitor.traceText(">GetContextFromCredentialSet.");
            _monitor.traceIndent();
        }

        // Get the FW context from the credentialSet
        HttpServletRequest req = (HttpServletRequest) cs.getRequest();

        // Without the request neither the session nor the headers can be read, so the call fails
        // with SK_03_01 before any credential is looked at.
        if (req == null)
        {
            if ( _monitor.isTracing(1))
            {
                _monitor.traceText("SK_03_01: INTERNAL REQUEST NOT FOUND.");
            }
            throw new ServiceKeyException("SK_03_01: INTERNAL REQUEST NOT FOUND.");
        }

        // checks whether the user is logged in or not, and get the main context of the session.
        boolean isLoggedIn = Framework.isLoggedIn(req);
        // A null main context selects the external/internal authentication branch further down. A
        // non-null one is returned from the first branch.
        Context ctx = Framework.getMainContext(req.getSession());


        if ( _monitor.isTracing(1))
        {
            String smsg = (isLoggedIn)?"YES":"NO";
            smsg = ">IsLoggedIn =\"" + smsg + "\"";
            _monitor.traceText(smsg);
        }

        // check the credential set id
        String CSID = cs.getID();
        
        // The mismatch warning is written whatever the tracing level, and the credentials are
        // still used.
        if(!CSID.equals(V6LOGIN)) 
        	_monitor.traceText("WARNING : CREDENTIAL SET ID=\"" + CSID + "\" is not the one expected: \""
        			+ V6LOGIN + "\" for this ServiceKey Checker.");

        String user = null;
        String pwd  = null;
        boolean msfmode = false;

        // Copy the decoded credentials of the credential set into a map
        Map<String,String> myCreds = new HashMap<String,String>();

        // Authentication credentials are copied before applicative ones, so a same-named
        // applicative credential overwrites the earlier value. Example: auth "user"="a" and app
        // "user"="b" leave myCreds "user"="b".
        List<Credential> authCreds = cs.getAuthenticationCredentials();
        List<Credential> appCreds = cs.getApplicativeCredentials();

        if (authCreds != null)
        {
            ListIterator <Credential> cit = authCreds.listIterator();

            while (cit.hasNext())
            {
                Credential cred = cit.next();
                String name = cred.getName();
                String value = cred.getValue();

                // Credentials with a null value are skipped, so a later lookup of that name in
                // myCreds returns null.
                if (value != null)
                {

                    if (cred.isEncoded())
                    {
                        // Encoded values are Base64-decoded, and the bytes are turned back into a
                        // String with the platform default charset.
                        value = new String(B64Utils.decode(value));
                    }

                    myCreds.put(name, value);

                }
            }
        }

        // Only a null list selects msfmode. An empty applicative list leaves msfmode false, so
        // application and vault are still set in internal mode.
        if (appCreds != null)
        {
            ListIterator <Credential> cit = appCreds.listIterator();

            while (cit.hasNext())
            {
                Credential cred = cit.next();
                String name = cred.getName();
                String value = cred.getValue();

                if (value != null)
                {

                    if (cred.isEncoded())
                    {
                        value = new String(B64Utils.decode(value));
                    }

                    myCreds.put(name, value);
                }
            }
        }
        else
        {
        	// if the applicative credentials are null, we are in the MSF Mode
        	if ( _monitor.isTracing(1))
        	{
        		_monitor.traceText(">Applicative Creds are null... In MSF MODE...");
        	}
        	msfmode=true;
        }
        
        // In this branch the existing context is returned as it is. It is never connected, checked
        // or stored again, even when only its user and password were filled in.
        if (ctx != null)
        {
          	if( _monitor.isTracing(1))
           	{
           		_monitor.traceText(">Context already exists .");
           	}

           	if (!ctx.isConnected()) 
           	{
           		if( _monitor.isTracing(1))
               	{
               		_monitor.traceText(">Context Not Connected.");
               	}
        		
           		user = ctx.getUser();
        		// A user counts as present only when it is non-null and non-empty. An empty user
        		// name triggers the lookup in the credentials.
        		boolean bUserExists = (user != null && user.length()>0)?true:false;
        		if (!bUserExists)
        		{
                	// user to set into the ctx is one of the credentials
                	if( _monitor.isTracing(1))
                	{
                		_monitor.traceText(">No user in the context. Try to get user from credential set...");
                	}
        			
        	
            		// A null or empty "user" credential leaves the context user untouched.
            		user  = myCreds.get("user");
         
            		if (user != null && user.length()>0)
            		{
            			ctx.setUser(user);
            		}
            		
            		// The password is applied under the same non-empty user condition as setUser
            		// above.
            		String password  = myCreds.get("password");
            		if (user != null && user.length()>0)
            		{
            			ctx.setPassword(password);
            		}
            	
        		}
   
           	}
           	else
           	{  		
           		if( _monitor.isTracing(1))
               	{
               		_monitor.traceText(">Context connected... return it.");
               	}
           	}
           	
           	return ctx;
        }
        else
        {
        	// the external authentication
        	if( _monitor.isTracing(1))
            {
            	_monitor.traceText(">No context available .Get Context in case of external authentication (Call ServletUtil Wrapper ... ");
            	_monitor.traceIndent();
            }
           	
        	try
			{
				// keepCtx is false, so the helper returns null whenever connecting yields no user.
				// That null sends control on to the internal authentication path below.
				ctx = checkAuthentication (req, myCreds, this._remoteServerURI,false);
			} 
        	catch (MatrixException m)
			{
				// The helper catches failures while building and connecting. A MatrixException
				// reaching here comes from its later Framework.setContext call.
				m.printStackTrace();
				throw new ServiceKeyException ("ERROR FRAMEWORK SETTING CONTEXT.",m);
			}
        	
        	if( _monitor.isTracing(1))
        	{
        		_monitor.traceUnindent();
        		_monitor.traceText(">After ServletUtil.getNewContext ");
        	}
        	
        	
        	
        	// Non-null means connect produced a non-empty user, and the helper has already stored
        	// the context in the session.
        	if (ctx != null)
        	{
               	if( _monitor.isTracing(1))
               	{
               		_monitor.traceText(">Context not null : external auth. should have done the job.");
               	}
        		
               	String user1 = ctx.getUser();

               	if( _monitor.isTracing(1))
               	{
               		_monitor.traceText(" Ctx USER is : " + user1);
               	}
               	
               	if( _monitor.isTracing(1))
               	{
               		_monitor.traceText("Context ok. Return it.");
               	}
               	return ctx;
        	}

        	// no external authentication: internal authentication mode
        	if ( _monitor.isTracing(1))
        	{
        		_monitor.traceText(">Create a context with internal authentication mode.");
        	}

           	
    			// no context, build a stateless context
    			try
    			{
    				// A fresh context for the remote URI. Locale and language both come from
    				// Accept-Language, and the timezone comes from the mx-timezone header.
    				ctx = new Context(this._remoteServerURI);
    				
    				// set language
                    ctx.setLocale(Framework.getLocale(req.getHeader("Accept-Language")));
                    ctx.setLanguage(req.getHeader("Accept-Language"));
                    ctx.setTimezone(req.getHeader("mx-timezone"));
    			} 
    			catch ( MatrixException m )
    			{
    				m.printStackTrace();
    				throw new ServiceKeyException("ERROR CREATING CONTEXT.",m);
    			}
    	
            	if( _monitor.isTracing(1))
            	{
            		_monitor.traceText(">Getting user/pwd from context credential set.");
            	}
            	
                // The values come from the decoded map built above, so Base64-encoded credentials
                // are already plain here.
                user  = myCreds.get("user");
          	    pwd  = myCreds.get("password");
          	    _monitor.traceText(">CredentialSet user="+user);
    			_monitor.traceText(">CredentialSet pwd="+user);

    		
    			_monitor.traceText(">Setting user and pwd into context.");

    			// Only null is rejected. An empty user name passes and is set on the context.
    			if (user == null)
    			{
    				throw new ServiceKeyException("Internal Authentication Mode : User credential is NULL");
    			}
    			
    			if(user != null) ctx.setUser(user);
    			if(pwd != null)  ctx.setPassword(pwd);
    			
    	    	// coming from MSF mode ...do not set the application and vault
     			if(!msfmode)
    			{
    	    		if( _monitor.isTracing(1))
    	            {
    	            	_monitor.traceText(">in normal V6LOGIN mode: put the application and vault parameters...");
    	            }
    	    		
    	    		try
    				{
    					// put default application and vault
    	    			ctx.setApplication("VPLM");
    	    			ctx.setVault("vplm");
    				}
    	    		catch ( MatrixException e )
    	    		{
    	    			e.printStackTrace();
    	    			throw new ServiceKeyException ("ERROR WHEN SETTING APPLICATION VPM");
    	    		}
    			}
    			else
    			{
    	    		if( _monitor.isTracing(1))
    	            {
    	            	_monitor.traceText(">In MSF MODE : did not set the application and vault...");
    	            }
    			}

    			// check the context
    			boolean checked = ctx.checkContext();
    			if (!checked)  
    			{
    	    		if( _monitor.isTracing(1))
                	{
                		_monitor.traceText(" ctx.checkContext() is \"KO\"");
                	}
    	    		throw new ServiceKeyException("SK_00_06: CONTEXT CHECK ERROR.");
    			}
    			
	    		if( _monitor.isTracing(1))
            	{
            		_monitor.traceText(" ctx.checkContext() is \"OK\"");
            	}
	    		
    			try
    			{
    				// internal authentication : connect the context
    				ctx.connect();
    			}
    			catch (Exception e1)
    			{
    				e1.printStackTrace();
    				String err = e1.getMessage();
    				// A failure message containing "License" maps to SK_00_08 with the cause
    				// attached. Any other failure, including one with a null message, maps to
    				// SK_00_05.
    				if (err != null && err.contains("License"))
    				{
    					throw new ServiceKeyException("SK_00_08: LICENSE ERROR - CONTEXT CONNECT FAILED.",e1);
    				}
    				else
    				{
    					throw new ServiceKeyException("SK_00_05: CONTEXT CONNECT ERROR.");
    				}
    			}

           		if( _monitor.isTracing(1))
            	{
            		_monitor.traceText(">Context with internal authentication connected.");
            	}   			

    			// get session associated to the context
    			HttpSession session = req.getSession();

    			// if session is not null
    			if (session != null)
    			{
    				ctx.setSessionId(session.getId());
    			}

    			
    			try
    			{
    				// Only a context that passed checkContext and connect is stored in the
    				// session.
    				Framework.setContext(session,ctx);
    			}
    			catch ( MatrixException m )
    			{
    				m.printStackTrace();
    				throw new ServiceKeyException ("ERROR FRAMEWORK SETTING CONTEXT.",m);
    			}

    			// Internal mode hands the raw Cookie header to setRequestCookie. The external path
    			// stores it as custom data "requestCookie" instead.
    			String CookieHeader = req.getHeader(sCOOKIE);
    			// Set context cookie
    			if ( CookieHeader != null ) 
    			{
    			 	try
    			 	{
    			 		ctx.setRequestCookie(CookieHeader);
    			 	}
    			 	catch (MatrixException e)
    			 	{
    			 		e.printStackTrace();
    			 		throw new ServiceKeyException ("ERROR  SETTING COOKIE.",e);
    			 	}
    			}

    			if ( _monitor.isTracing(1))
    			{
    				_monitor.traceUnindent();
    				_monitor.traceText("< Exit GetContextFromCredentialSet.");
    			}
    			
    			// return
    			return ctx;
        }
    }

	/**
	 * Tries external authentication. It builds a context whose credential map holds the caller's
	 * credentials plus request data, headers and cookies, then connects it. A non-empty user after
	 * connect counts as success. Any exception while building or connecting is swallowed, which
	 * leaves keepCtxUser null.
	 */
	private static Context checkAuthentication(HttpServletRequest userRequest, Map credentials,
			String serverName, boolean keepCtx) throws MatrixException {

        // RETURN NULL when not in external authentication mode.
        // Or for any other troublesome issue

		if (_monitor.isTracing(0))
		{
			_monitor.traceText("> Wrapped ServletUtil.getNewContext(req, map -of size " + credentials.size() + "- serverhost="
						+ serverName + " keepCtx=" + keepCtx + ")");
		}

		
		// Retrieve the HTTP session associated with this request
		HttpSession session = userRequest.getSession(false);

		Context ctx = null;
		String keepCtxUser = null;
		
		try
		{
			// Build a map with the credentials
			Map localCreds = new HashMap();

			// Add the credentials provided by the caller
			if (credentials != null && credentials.size()>0)
			{
				// Caller credentials go in first, then request data, headers and cookies. A later
				// key overwrites an earlier one, so a header or cookie named "user" replaces the
				// "user" credential.
				Set keys = credentials.keySet();
				Iterator iter = keys.iterator();
				while (iter.hasNext())
				{
					String key = (String) iter.next();
					localCreds.put(key, credentials.get(key));
					// The value of the "password" key is masked as **** in this trace. Every other
					// value is written in clear.
					if (_monitor.isTracing(1))
						_monitor.traceText(">add credential \"" + key + "\" = \""
								+ ("password".equals(key) ? "****" : credentials.get(key)) + "\")");
				}
			}

			// network info
			localCreds.put("HttpServletRequest.remoteUser", userRequest.getRemoteUser());
			localCreds.put("HttpServletRequest.authType", userRequest.getAuthType());
			localCreds.put("HttpServletRequest.method", userRequest.getMethod());
			localCreds.put("HttpServletRequest.URI", userRequest.getRequestURI());
			localCreds.put("HttpServletRequest.protocol", userRequest.getProtocol());
			localCreds.put("HttpServletRequest.pathInfo", userRequest.getPathInfo());
			// Numeric values are turned into strings by concatenation. A null principal at the end
			// becomes the text "null".
			localCreds.put("HttpServletRequest.contentLength", "" + userRequest.getContentLength());
			localCreds.put("HttpServletRequest.contentType", userRequest.getContentType());
			localCreds.put("HttpServletRequest.serverName", userRequest.getServerName());
			localCreds.put("HttpServletRequest.serverPort", "" + userRequest.getServerPort());
			localCreds.put("HttpServletRequest.remoteAddr", userRequest.getRemoteAddr());
			localCreds.put("HttpServletRequest.remoteHost", userRequest.getRemoteHost());
			localCreds.put("HttpServletRequest.scheme", userRequest.getScheme());
			localCreds.put("HttpServletRequest.userPrincipal", "" + userRequest.getUserPrincipal());

			// header info
			Enumeration enumm = userRequest.getHeaderNames();
			while (enumm.hasMoreElements())
			{
				String headerName = (String) enumm.nextElement();
				// Each header name is a key. For a header with several values, getHeader returns
				// the first one.
				localCreds.put(headerName, userRequest.getHeader(headerName));
			}

			// cookie info
			Cookie[] cookies = userRequest.getCookies();
			// getCookies returns null when the request carries no cookies, so nothing is added
			// then.
			if (cookies != null)
				for (int i = 0; i < cookies.length; i++)
					localCreds.put(cookies[i].getName(), cookies[i].getValue());

			// Create a new context
			ctx = new Context(serverName);

			ctx.setLocale(Framework.getLocale(userRequest.getHeader("Accept-Language")));
			ctx.setLanguage(userRequest.getHeader("Accept-Language"));
			ctx.setTimezone(userRequest.getHeader("mx-timezone"));

			// Set the credentials
			ctx.setCredentials(localCreds);

			// Set the session info if it exists
			if (session != null)
				ctx.setSessionId(session.getId());

			// Connect the login context
			_monitor.traceText("Before Context.connect()");

			// Success is judged by reading the user right after connect. A connect that throws
			// leaves keepCtxUser null.
			ctx.connect();
			// get user - to be sure that external authentication credentials'
			// check has been done
			keepCtxUser = ctx.getUser();
			_monitor.traceText("After Context.connect()");

		}
		catch (Exception e)
		{
			// The exception is not rethrown. ctx may be null, or a context built before the
			// failure.
			if (_monitor.isTracing(1))
				_monitor.traceText("ctx operation exception raised : no external authentication ...continue");
		}

		// No user means no external authentication took place.
		if (keepCtxUser == null || keepCtxUser.length() == 0)
		{
			// With keepCtx false, which is the only value passed from this class, a missing user
			// always returns null here.
			if (!keepCtx || (ctx == null))
			{
				if (_monitor.isTracing(1))
					_monitor.traceText("Context operation gave no user : no external authentication ...Exit");
				
				return null;   
			}
			else
			{
				// With keepCtx true and a context present, the context is kept, but its credential
				// map is cleared before it is stored.
				ctx.setCredentials(null);
			}
		}
		// set the context in session
		Framework.setContext(session, ctx);
		
		String CookieHeader = userRequest.getHeader(sCOOKIE);
		// Set context cookie
		if (CookieHeader != null)
			ctx.setCustomData("requestCookie", CookieHeader);
		
 
		return ctx;
	}
    /**
     * Not resolved by this checker.
     *
     * @return always null.
     */
    public String getAuthenticatedUser(CredentialSet cs)
    throws ServiceKeyException
    {
    	// Same result whatever the credential set holds.
    	return null;
    }
    //-------------------------------------------------------------------------
    /**
     * Not resolved by this checker.
     *
     * @return always null.
     */
    public String getAuthenticatedUser(ServiceKey sk)
    throws ServiceKeyException
    {
    	return null;
    }


    /***************************************************************************
     * Print the credentials names and values
     *
     * @param credit
     */
    private void displayCredentials(List<Credential> credit)
    {
        // X is replaced by the longest name length. Example: if "password" (8 chars) is the
        // longest, the pattern becomes \t["%8s"] = [ "%s" ], which right-aligns the names in an
        // 8-wide column.
        String outFMT = "\t[" + "\"%" + "X" + "s\"" + "] = [ \"%" + "s\"" + " ]";


        // Two passes over the list: the first finds the widest name, the second prints. An empty
        // list prints nothing.
        int max=0;
        ListIterator <Credential> cit = credit.listIterator();

        while (cit.hasNext())
        {
            Credential c = cit.next();
            max = Math.max(max,(c.getName().length()));
        }

        outFMT = outFMT.replaceFirst("X", Integer.toString(max));

        cit = credit.listIterator();
        while (cit.hasNext())
        {
            Credential c = cit.next();
            System.out.format(outFMT,c.getName(),c.getValue());
        }

    }

    /**
     * @param credset
     * @param cslist
     */
    private int processCredentials(Map  <String,String> credset,List <Credential> cslist) 
    {
        // rc is not changed on either path, so the result is 0.
        int rc  = 0;

        // A null map returns before any list is touched.
        boolean doTest = (credset != null);

        if (!doTest)
        {
            // do nothing
            return rc;
        }
        else
        {
            String name, value;
            ListIterator <Credential> cit = cslist.listIterator();
            while (cit.hasNext())
            {
                Credential cred = cit.next();
                name = cred.getName();
                value = cred.getValue();

                // Each credential is sorted into one list: name present with an equal value goes
                // to same, name present with another value goes to diff, name absent goes to
                // inputOnly. Example: map {user=a} with list [user=a, pwd=x] gives same=[user] and
                // inputOnly=[pwd]. The lists are fields and are not reset, so entries build up
                // across calls.
                if (credset.containsKey(name))
                {
                    String currentValue = credset.get(name);
                    if (value.equals(currentValue))
                    {
                        // if defined contect and cslist value are the same => same=list
                        if (same == null) same = new ArrayList();
                        same.add(cred);

                    }
                    else
                    {
                        // different credential value in each set
                        if (diff == null) diff = new ArrayList();
                        diff.add(cred);
                    }
                }
                else
                {
                    if (inputOnly == null) inputOnly = new ArrayList();
                    inputOnly.add(cred);
                }
            }

        }
        return rc;
    }
    

    /**
     * @param ctx
     * @param cs
     * @param fillSession
     * @throws ServiceKeyException 
     */
    private void checkContextWithWSCredentials(Context ctx,
            CredentialSet cs, boolean fillSession) throws ServiceKeyException 
    {
        // Merges the credential set into the context's credential map. It throws SK_01_01 at the
        // first name the map already holds with a different value. Names added before that point
        // stay in the map.
        _monitor.traceText(">checkContextWithWSCredentials (ctx,CS,"+ ( (fillSession)?"TRUE":"FALSE")  );
        // msg placemnt in FRMT
        String FRMT0 = " web service credential [\"" + "%1" + "\"] = \"" + "%2" + "\"";
        _addFMT = FRMT0 + " not already in context.Add it" ;
        _badFMT = FRMT0 + " already in context, with different value " + "\"" + "%3" + "\"";

        // get the context credentials
        _monitor.traceText(">get context credentials");
        // A null credential map is replaced by an empty map, so every credential is then treated
        // as new.
        Map crc = ctx.getCredentials();

        // if null, start with an empty map
        if (crc == null)
        {
        	_monitor.traceText("credentials from ctx null: initialize a map");
        	crc = new HashMap();
        }
        // get the new set of credentials - CS
        List <Credential> auth = cs.getAuthenticationCredentials();              // Authen Credentials
        List <Credential> app  = cs.getApplicativeCredentials();                 // Application Credentials
        String msg = "";
        if (auth != null)
        {
            ListIterator <Credential> cit = auth.listIterator();

            while (cit.hasNext())
            {
                Credential cred = cit.next();
                String name = cred.getName();                                 // 1 retrieve name
                String value = cred.getValue();                               // 2 retrieve value
                // Authentication values are decoded with Base64Utils before they are compared or
                // stored.
                if (cred.isEncoded())
                    value = new String(Base64Utils.decode(value));            // 3 Decode if needed

                if (!crc.containsKey(name))
                {
                    if (_monitor.isTracing(1))
                    {
                        // Authentication values are always shown as ******** in traces, including
                        // in the mismatch message.
                        msg=_addFMT.replace("%1",name).replace("%2", "********");
                        _monitor.traceText(msg);
                    }
                    // Authentication credentials are added only when fillSession is true.
                    // Applicative ones below are added to crc either way.
                    if (fillSession)
                    {
                        // 4 add name and value pair in crc
                        crc.put(name,value);
                    }
                }
                else
                {
                    String currentValue = (String) crc.get(name);
                    // A matching value is left as it is and traced with the add template.
                    if (currentValue.equals(value)) 
                    {
                        if (_monitor.isTracing(1))
                        {
                            // trace it
                            msg = _addFMT.replace("%1",name).replace("%2", "********");
                            _monitor.traceText(msg);
                        }
                    }
                    else
                    {
                        msg = "Error :" +_badFMT.replace("%1",name).replace("%2", "********").replace("%3", "********");
                        if (_monitor.isTracing(1))
                        {
                            _monitor.traceText(msg);
                        }
                        // The first conflicting credential stops the merge. Later credentials are
                        // not examined.
                        throw new ServiceKeyException("SK_01_01: CREDENTIALS/CONTEXT CHECK ERROR.");
                    }
                }
            }
        }
        // appli credentials
        if (app != null)
        {
            ListIterator <Credential> cit = app.listIterator();
            String name, value;
            while (cit.hasNext())
            {
                Credential cred = cit.next();
                name = cred.getName();   // 1 retrieve name
                value = cred.getValue(); // 2 retrieve value

                if (!crc.containsKey(name))
                {
                    if (_monitor.isTracing(1))
                    {
                        // Applicative values are traced in clear, unlike authentication values.
                        msg = _addFMT.replace("%1",name).replace("%2",value);
                        _monitor.traceText(msg);
                    }
                    crc.put(name,value);
                }
                else
                {
                    String currentValue = (String) crc.get(name);
                    if (currentValue.equals(value)) 
                    {
                        if (_monitor.isTracing(1))
                        {
                            // trace it
                            msg = _addFMT.replace("%1",name).replace("%2",value);
                            _monitor.traceText(msg);
                        }
                    }
                    else
                    {
                        msg = "Error :" + _badFMT.replace("%1",name).replace("%2",value).replace("%3",currentValue);
                        if (_monitor.isTracing(1))
                        {
                            _monitor.traceText(msg);
                        }
                        // Applicative conflicts raise the same SK_01_01 error as authentication
                        // ones.
                        throw new ServiceKeyException("SK_01_01: CREDENTIALS/CONTEXT CHECK ERROR.");
                    }
                }
            }
        }

        // Only with fillSession is the merged map written to the context's session. Otherwise the
        // changes stay in crc.
        if (fillSession)
        {
            _monitor.traceText("fill the ctx.getSession with filled credentials map");
            ctx.getSession().setCredentials(crc);
        }
        
        _monitor.traceText("Context user is : " + ctx.getUser());
    }


}
