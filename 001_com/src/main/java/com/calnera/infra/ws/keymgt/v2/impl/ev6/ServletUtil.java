/*
 * Creates a matrix Context for a servlet request by external authentication. It merges the
 * caller's map with request properties, headers and cookies, then connects and accepts the result
 * only when a user comes back. An accepted context is registered with Framework against the
 * request's HTTP session, which is created if absent, and receives the raw Cookie header as custom
 * data. Apart from the shared trace monitor, getNewContext keeps no state.
 */
package com.calnera.infra.ws.keymgt.v2.impl.ev6;

import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;
import com.calnera.servlet.Framework;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ServletUtil 
{
    private static CATIMonitor _monitor = CATMonitorManager.get("V2ServiceKey");

    //---------------------------------------------------------------------------
    //
    // Method: getNewContext
    // This method attempts an authentication using the given credentials and
    // those present in the HttpServletRequest, and returns the newly created context.
    
    // if keepCtx is set to true and the authentication gives no user, the
    // context is still returned with its credentials cleared.
    
    // otherwise (keepCtx is set to false), null is returned if the
    // authentication gives no user or raises an exception.
    @SuppressWarnings("deprecation")
    public static Context getNewContext(HttpServletRequest req, Map smap, String serverHost, boolean keepCtx)
    throws MatrixException
    {
        // A null smap is tolerated; it is traced as size 0 and contributes no credentials.
        if( _monitor.isTracing( 0 ) )
            _monitor.traceText("> Wrapped ServletUtil.getNewContext(req, map -of size -" + (smap == null ? 0 : smap.size())+ " serverhost=" + 
                               serverHost + " keepCtx="+keepCtx + ")");
        HttpSession session = req.getSession(false);
        Context ctx = null;
        String sUser = null;
        
        try
        {
            // first, try with external auth 
          
        	Map credentials = new HashMap();
        	// add credentials from cs
	 		if(smap != null && smap.size() > 0)
	 		{
	 			Iterator iter = smap.keySet().iterator();
	 			String attName;
	 			Object oAttValue;

	 			while(iter.hasNext())
	 			{
	 				attName = (String) iter.next();
             
	 				oAttValue = smap.get(attName);
	 				credentials.put(attName, oAttValue);
	 				if( _monitor.isTracing( 1 ) )
                     _monitor.traceText(">add credential \"" + attName +"\" = \"********\")");
	 				
	 			}
	 		}
            
			// These request properties are put unconditionally and replace same-named entries from
			// smap.
			credentials.put("HttpServletRequest.remoteUser", req.getRemoteUser());
            credentials.put("HttpServletRequest.authType", req.getAuthType());
            credentials.put("HttpServletRequest.method", req.getMethod());
            credentials.put("HttpServletRequest.URI", req.getRequestURI());
            credentials.put("HttpServletRequest.protocol", req.getProtocol());
            credentials.put("HttpServletRequest.pathInfo", req.getPathInfo());
            credentials.put("HttpServletRequest.contentLength", ""+req.getContentLength());
            credentials.put("HttpServletRequest.contentType", req.getContentType());
            credentials.put("HttpServletRequest.serverName", req.getServerName());
            credentials.put("HttpServletRequest.serverPort", ""+req.getServerPort());
            credentials.put("HttpServletRequest.remoteAddr", req.getRemoteAddr());
            credentials.put("HttpServletRequest.remoteHost", req.getRemoteHost());
            credentials.put("HttpServletRequest.scheme", req.getScheme());
            credentials.put("HttpServletRequest.userPrincipal", ""+req.getUserPrincipal());

            Enumeration headerNames = req.getHeaderNames();
            while (headerNames.hasMoreElements())
            {
                String headerName = (String)headerNames.nextElement();
                // Headers and then cookies only fill names still absent, so a header and a cookie
                // both named lang keep the header value.
                if (!credentials.containsKey(headerName))
                    credentials.put(headerName, req.getHeader(headerName));
            }

            Cookie[] cs = req.getCookies();
            if (cs != null)
            	for (int i = 0; i < cs.length; i++)
                {
                    if (!credentials.containsKey(cs[i].getName()))
                        credentials.put(cs[i].getName(), cs[i].getValue());
                }

            // Any failure from here through connect is caught below and leaves sUser null.
            ctx = new Context(serverHost);
            
            ctx.setLocale(Framework.getLocale(req.getHeader("Accept-Language")));
            ctx.setLanguage(req.getHeader("Accept-Language"));
        	ctx.setTimezone(req.getHeader("mx-timezone"));
        	
            ctx.setCredentials(credentials);
            if (session != null)
                ctx.setSessionId(session.getId());

           _monitor.traceText("Connect Context");
 
            ctx.connect();
            sUser = ctx.getUser();
            _monitor.traceText("Context is connected");
          
        }
        catch (Exception e)
        {
        	if( _monitor.isTracing( 2 ) )
                _monitor.traceText("ctx operation exception raised : no external authentication ...continue");
        	
        }

        if (sUser == null || sUser.length() == 0)
        {
            // Even with keepCtx, null is returned when the Context constructor itself failed and
            // ctx is null.
            if (keepCtx && ctx != null)
            		ctx.setCredentials(null);
            else
                return null;
        }
        // Without an existing session, getSession() creates one, and its id is stored now; an
        // existing session's id was already set before connect.
        if(session == null)
        	ctx.setSessionId(req.getSession().getId());
        Framework.setContext(req.getSession(), ctx);

        // The raw Cookie header is kept as requestCookie custom data on the returned context.
        String RequestCookie = req.getHeader("Cookie");
        if(RequestCookie != null)
        {
    	   ctx.setCustomData("requestCookie", RequestCookie);
        }

        return ctx;

    }
   
 
}
