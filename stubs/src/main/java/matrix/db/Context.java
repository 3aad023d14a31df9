// Stand-in for the M1 server API session context (outside, not available). The server URI is
// accepted and does not change where the objects are (see Store); session, locale and request
// data are accepted and not kept. connect() with a user checks
// the user file; with no user set it connects with none. disconnect() ends the connection.
package matrix.db;

import java.util.Locale;
import java.util.Map;

import matrix.util.MatrixException;

public class Context
{
  private String _user;
  private String _password;
  private boolean _connected = false;
  private Map _credentials;
  private String _onlineInstanceId;
  private String _application;
  private Vault _vault = new Vault("");
  private final Session _session = new Session();

  public static class Vault
  {
    private final String _name;

    Vault(String name)
    {
      _name = name;
    }

    public String getName()
    {
      return _name;
    }
  }

  public static class Session
  {
    public void setCredentials(Map credentials)
    {
    }
  }

  public Context(String serverUri) throws MatrixException
  {
  }

  public void connect() throws MatrixException
  {
    if (_user != null && !checkContext())
    {
      throw new MatrixException("ERROR authentication failed for user " + _user);
    }
    _connected = true;
  }

  public void disconnect() throws MatrixException
  {
    _connected = false;
  }

  /** True only for a known user with the right password. */
  public boolean checkContext()
  {
    return Store.checkUser(_user, _password);
  }

  public boolean isConnected()
  {
    return _connected;
  }

  public void start(boolean update)
  {
  }

  public void commit()
  {
  }

  public void abort() throws MatrixException
  {
  }

  public void setUser(String user)
  {
    _user = user;
  }

  public String getUser()
  {
    return _user;
  }

  public void setPassword(String password)
  {
    _password = password;
  }

  public String getPassword() throws MatrixException
  {
    return _password;
  }

  public void setRole(String role)
  {
  }

  public Map getCredentials()
  {
    return _credentials;
  }

  public void setCredentials(Map credentials)
  {
    _credentials = credentials;
  }

  public Session getSession()
  {
    return _session;
  }

  public void setSessionId(String sessionId)
  {
  }

  public String getOnlineInstanceId()
  {
    return _onlineInstanceId;
  }

  public void setOnlineInstanceId(String onlineInstanceId)
  {
    _onlineInstanceId = onlineInstanceId;
  }

  public void setApplication(String application)
  {
    _application = application;
  }

  public String getApplication()
  {
    return _application;
  }

  public void setVault(String vault) throws MatrixException
  {
    _vault = new Vault(vault);
  }

  public Vault getVault() throws MatrixException
  {
    return _vault;
  }

  public void setLocale(Locale locale)
  {
  }

  public void setLanguage(String language)
  {
  }

  public void setTimezone(String timezone)
  {
  }

  public void setRequestCookie(String cookie) throws MatrixException
  {
  }

  public void setCustomData(String name, String value) throws MatrixException
  {
  }
}
