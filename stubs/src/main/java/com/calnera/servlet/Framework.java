// Stand-in for the web application framework of the M1 server (outside, not available): keeps the
// session's Context in the HttpSession.
package com.calnera.servlet;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import matrix.db.Context;
import matrix.util.MatrixException;

public class Framework
{
  private static final String CONTEXT = "matrix.db.Context";

  public static boolean isLoggedIn(HttpServletRequest request)
  {
    HttpSession session = request.getSession(false);
    Context ctx = session == null ? null : getMainContext(session);
    return ctx != null && ctx.isConnected() && ctx.getUser() != null;
  }

  public static Context getMainContext(HttpSession session)
  {
    return (Context) session.getAttribute(CONTEXT);
  }

  public static Context getFrameContext(HttpSession session)
  {
    return getMainContext(session);
  }

  public static void setContext(HttpSession session, Context ctx) throws MatrixException
  {
    session.setAttribute(CONTEXT, ctx);
  }

  /** The first language of an Accept-Language value, or the default locale. */
  public static Locale getLocale(String acceptLanguage)
  {
    if (acceptLanguage == null || acceptLanguage.trim().isEmpty())
    {
      return Locale.getDefault();
    }
    return Locale.forLanguageTag(acceptLanguage.split(",")[0].split(";")[0].trim());
  }
}
