// Part of the stand-in for the M1 database server (outside, not available): business objects are
// kept as property files in the folder named by the setting M1StandInFolder (system property, then
// environment variable; default <java.io.tmpdir>/m1standin), so that separate processes see the
// same objects. Users and their passwords are read from users.properties in that folder.
package matrix.db;

import com.calnera.jsystem.util.Sys;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

final class Store
{
  static final String TYPE = "type", NAME = "name", REVISION = "revision", VAULT = "vault", ORIGINATED = "originated.generic";

  private static final Pattern TERM = Pattern.compile("\\s*attribute\\[([^\\]]+)\\]\\s*(==|<)\\s*'([^']*)'\\s*");

  private Store()
  {
  }

  static File folder()
  {
    String name = Sys.getEnvEx("M1StandInFolder");
    File folder = new File(name != null ? name : new File(System.getProperty("java.io.tmpdir"), "m1standin").getPath());
    new File(folder, "objects").mkdirs();
    return folder;
  }

  static String id(String type, String name, String revision, String vault)
  {
    String key = type + "\n" + name + "\n" + revision + "\n" + vault;
    return Base64.getUrlEncoder().withoutPadding().encodeToString(key.getBytes(StandardCharsets.UTF_8));
  }

  private static File file(String id)
  {
    return new File(new File(folder(), "objects"), id + ".properties");
  }

  private static Properties load(File file) throws IOException
  {
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(file))
    {
      p.load(in);
    }
    return p;
  }

  /** The stored object, or null when there is none. */
  static Properties read(String id) throws MatrixException
  {
    File f = file(id);
    try
    {
      return f.isFile() ? load(f) : null;
    }
    catch (IOException e)
    {
      throw new MatrixException("ERROR reading business object " + id + ": " + e.getMessage());
    }
  }

  static Properties get(String id) throws MatrixException
  {
    Properties p = read(id);
    if (p == null)
    {
      throw new MatrixException("ERROR business object " + id + " does not exist");
    }
    return p;
  }

  static synchronized void write(String id, Properties p) throws MatrixException
  {
    File f = file(id);
    try
    {
      File tmp = File.createTempFile("object", ".tmp", f.getParentFile());
      try (OutputStream out = new FileOutputStream(tmp))
      {
        p.store(out, null);
      }
      Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
    catch (IOException e)
    {
      throw new MatrixException("ERROR writing business object " + id + ": " + e.getMessage());
    }
  }

  static void delete(String id) throws MatrixException
  {
    get(id);
    if (!file(id).delete())
    {
      throw new MatrixException("ERROR removing business object " + id);
    }
  }

  static String now()
  {
    return DateFormatUtil.getGenericDateFormat().format(new Date());
  }

  /** The value of "originated.generic", "attribute[NAME]" or "attribute[NAME].generic". */
  static String select(Properties p, String selectable)
  {
    String key = selectable.endsWith(".generic") && selectable.startsWith("attribute[") ? selectable.substring(0, selectable.length() - 8) : selectable;
    return p.getProperty(key, "");
  }

  private static boolean matches(String pattern, String value)
  {
    return pattern == null || "*".equals(pattern) || pattern.equals(value);
  }

  /** The objects of that type, name, revision and vault pattern ("*" or exact) that meet the where expression. */
  static List<Properties> find(String type, String name, String revision, String vault, String where) throws MatrixException
  {
    List<Properties> result = new ArrayList<>();
    File[] files = new File(folder(), "objects").listFiles((d, n) -> n.endsWith(".properties"));
    for (File f : files == null ? new File[0] : files)
    {
      Properties p;
      try
      {
        p = load(f);
      }
      catch (IOException e)
      {
        continue; // removed meanwhile
      }
      if (matches(type, p.getProperty(TYPE)) && matches(name, p.getProperty(NAME)) && matches(revision, p.getProperty(REVISION))
          && matches(vault, p.getProperty(VAULT)) && meets(p, where))
      {
        result.add(p);
      }
    }
    result.sort((a, b) -> a.getProperty(ORIGINATED).compareTo(b.getProperty(ORIGINATED)));
    return result;
  }

  /** Terms attribute[NAME] OP 'VALUE' joined by AND, OP == or <; dates compare as dates. */
  private static boolean meets(Properties p, String where) throws MatrixException
  {
    if (where == null || where.trim().isEmpty())
    {
      return true;
    }
    for (String term : where.trim().split("\\s+AND\\s+"))
    {
      Matcher m = TERM.matcher(term);
      if (!m.matches())
      {
        throw new MatrixException("ERROR invalid where expression: " + where);
      }
      String value = p.getProperty("attribute[" + m.group(1) + "]", "");
      int cmp;
      try
      {
        DateFormat df = DateFormatUtil.getGenericDateFormat();
        cmp = df.parse(value).compareTo(df.parse(m.group(3)));
      }
      catch (ParseException e)
      {
        cmp = value.compareTo(m.group(3));
      }
      if ("==".equals(m.group(2)) ? cmp != 0 : cmp >= 0)
      {
        return false;
      }
    }
    return true;
  }

  static boolean checkUser(String user, String password)
  {
    File users = new File(folder(), "users.properties");
    try
    {
      return user != null && password != null && users.isFile() && password.equals(load(users).getProperty(user));
    }
    catch (IOException e)
    {
      return false;
    }
  }
}
