// Stand-in for the M1 server API date formats (outside code, not available): the generic format
// is one fixed pattern in GMT.
package matrix.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatUtil
{
  public static final String GENERIC_PATTERN = "yyyy/MM/dd HH:mm:ss";

  public static DateFormat getGenericDateFormat()
  {
    SimpleDateFormat df = new SimpleDateFormat(GENERIC_PATTERN, Locale.ROOT);
    df.setTimeZone(TimeZone.getTimeZone("GMT"));
    df.setLenient(false);
    return df;
  }
}
